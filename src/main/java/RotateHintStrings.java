public interface RotateHintStrings {
    // Localized prompts asking the user to turn the screen; the first entry is English.
    String[] messages = {
        "Turn the screen to continue",
        "Tourner à l'écran pour continuer",
        "Girare lo schermo per continuare",
        "Weiter: Schalten Sie den Bildschirm",
        "Gire la pantalla para continuar",
        "Vire o ecrã para continuar",
        "Vire a tela para continuar"
    };
}
