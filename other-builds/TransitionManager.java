/**
 * Runs one on-screen panel through a state machine: -1 idle, 0 opening, 1 open, 2 closing. init
 * must run first; it builds two FrameSequence slots and makes slot 1 active. startPageSequence or
 * startPageTransition store the page data and play sequence 0. updateTransition, called each frame
 * with the elapsed time, advances the active slot; when sequence 0 ends it loops sequence 1 and
 * opens an OptionList or a TextBox inside the slot's first sprite. startTimedTransition with a
 * nonzero value plays sequence 2, and when that ends updateTransition hands the value back once
 * and goes idle.
 */
public class TransitionManager
{
    private static int transitionType;
    private static FrameSequence[] slots;
    private static SlopedTile[] slotViews;
    private static FrameSequence activeSlot;
    /**
     * Set to -1 by init and resetTransition, to 0 by the two start methods and to 2 by
     * startTimedTransition; only updateTransition moves it on to 1 or back to -1.
     */
    private static int state = -1;
    private static int result;

    private static int pageFlags;
    private static String[] pageNames;
    private static String pageName;
    private static String pageTitle;
    private static Font2 pageListener;

    private static boolean enabled;

    public static void init()
    {
        slots = new FrameSequence[2];
        slots[0] = new FrameSequence(50333379);
        slots[1] = new FrameSequence(50333380);

        slotViews = new SlopedTile[2];
        for (int i = 0; i < slots.length; i++)
        {
            slots[i].x = Screen.screenWidth;
            slots[i].y = Screen.screenHeight;
            slots[i].wrap = false;
            slotViews[i] = slots[i].getSpriteByIndex(0);
        }

        state = -1;
        result = 0;

        enabled = true;

        activeSlot = slots[1];
    }

    public static void selectSlot(int index)
    {
        activeSlot = slots[index];
    }

    public static void startPageSequence(String[] newPageNames, String newPageTitle, Font2 newPageListener, int newPageFlags)
    {
        transitionType = 0;

        state = 0;

        activeSlot.startSequence(0, false);

        pageNames = newPageNames;
        pageTitle = newPageTitle;
        pageListener = newPageListener;
        pageFlags = newPageFlags;
    }

    public static void startPageTransition(String newPageName, String newPageTitle, Font2 newPageListener)
    {
        transitionType = 1;

        state = 0;

        activeSlot.startSequence(0, false);

        pageName = newPageName;
        pageTitle = newPageTitle;
        pageListener = newPageListener;
    }

    public static void startTimedTransition(int newResult)
    {
        result = newResult;

        // A zero result changes nothing, so an open panel stays open.
        if (result != 0)
        {
            Overlay.dispose();

            activeSlot.startSequence(2, false);
            activeSlot.wrap = false;

            state = 2;
        }
    }

    public static int updateTransition(int elapsed)
    {
        // This local hides the field, so every call returns zero except the one where the closing
        // sequence finishes.
        int result = 0;

        activeSlot.advance(elapsed);
        switch (state)
        {
        case 0:
            if (activeSlot.isFinished())
            {
                activeSlot.startSequence(1, false);
                activeSlot.wrap = true;

                playTransitionFrame();

                state = 1;
            }
            break;

        case 2:
            if (activeSlot.isFinished())
            {
                result = TransitionManager.result;

                state = -1;
            }
            break;
        }

        return result;
    }

    public static void renderTransition()
    {
        activeSlot.render();
    }

    private static void playTransitionFrame()
    {
        SlopedTile sprite = activeSlot.getSpriteByIndex(0);
        int spriteX = sprite.getX();
        int spriteY = sprite.getY();
        int spriteWidth = sprite.getWidth();
        int spriteHeight = sprite.getHeight();

        if (transitionType == 0)
        {
            OptionList.openAt(pageNames, pageTitle, pageListener, spriteX, spriteY, spriteWidth, spriteHeight, pageFlags);
            OptionList.drawArrows();
        }
        else
        {
            TextBox.setup(pageName, pageTitle, pageListener, spriteX, spriteY, spriteWidth, spriteHeight);
            TextBox.drawFrame();
        }
    }

    public static void resetTransition()
    {
        result = 0;

        state = -1;

        activeSlot = slots[1];
    }

    public static boolean isActive()
    {
        return (state != -1);
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static boolean isRunning()
    {
        return ((state == 0) || (state == 2));
    }

    /**
     * The value is only handed out while idle, and it stays readable after a close until
     * resetTransition or another timed transition replaces it.
     */
    public static int getResult()
    {
        return (state == -1) ? result : 0;
    }

    public static boolean isModal()
    {
        return false;
    }

}
