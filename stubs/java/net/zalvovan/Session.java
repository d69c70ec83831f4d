package net.zalvovan;

/**
 * Stand-in for the game's sign-in session (not part of this project): a sign-in fills the player
 * id and game token.
 */
public class Session {
    private static final Session instance = new Session();

    private String playerID;
    private String gameToken;

    public static Session getInstance() {
        return instance;
    }

    public void signIn(String playerID, String gameToken) {
        this.playerID = playerID;
        this.gameToken = gameToken;
    }

    public String getPlayerID() {
        return playerID;
    }

    public String getGameToken() {
        return gameToken;
    }
}
