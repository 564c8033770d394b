/** What GameScene calls back on the canvas that runs it. */
public interface GameCallbacks {

    /** A game starts: the menu images are dropped and reloaded on return to the main menu. */
    void releaseImages();

    /** Before the scene returns state 6, 7 or 21: the level's figures and the next-level menu. */
    void updateStatusTexts();
}
