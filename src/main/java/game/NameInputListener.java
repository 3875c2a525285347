/*
 * Asks for a player name in a TextBox after the store panel's confirm key, then returns control to
 * the game screen. showNameInput builds the box and makes it current, and commandAction handles
 * the result. The confirm command's type swaps with GameCanvas.swapSoftKeys, so the type checked
 * later swaps too. Only confirm with non-empty text saves a ranking; every other outcome releases
 * the game.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import app.core.GameCanvas;
import app.core.MM;

public final class NameInputListener implements CommandListener {

    PairMatchGame game;
    private final GameMenuScreen owner;
    private TextBox nameBox;

    public NameInputListener(GameMenuScreen owner, PairMatchGame game) {
        this.owner = owner;
        this.game = game;
    }


    public final void showNameInput() {
        this.nameBox = new TextBox("输入姓名", "", 200, 0);
        this.nameBox.setMaxSize(200);
        this.nameBox.setString("");
        // With swapSoftKeys set, confirm gets type BACK and return gets OK, and commandAction
        // checks for the same swapped type.
        this.nameBox.addCommand(new Command("确认", GameCanvas.swapSoftKeys ? Command.BACK : Command.OK, GameCanvas.swapSoftKeys ? 0 : 1));
        this.nameBox.addCommand(new Command("返回", GameCanvas.swapSoftKeys ? Command.OK : Command.BACK, GameCanvas.swapSoftKeys ? 1 : 0));
        this.nameBox.setCommandListener(this);
        MM.display.setCurrent(this.nameBox);
    }

    public final void commandAction(Command command, Displayable screen) {
        String playerName = "";
        if (!GameCanvas.swapSoftKeys) {
            if (command.getCommandType() == Command.OK){
                // An empty name is treated like cancelling, and the game is released instead.
                if(!(playerName = playerName + this.nameBox.getString()).equals("")){
                    this.game.saveRanking(playerName);
                    GameCanvas.setRankingPending(true);
                }else
                    this.game.release();
            }else
                this.game.release();
        } else {
            if (command.getCommandType() == Command.BACK){
                if(!(playerName = playerName + this.nameBox.getString()).equals("")){
                    this.game.saveRanking(playerName);
                    GameCanvas.setRankingPending(true);
                }else
                    this.game.release();
            }else
                this.game.release();
        }
        // Runs after every command: the screen releases its images and hands off to screen 1,
        // suspension ends, and MM shows its current display.
        this.owner.quitGame();
        GameCanvas.suspended = false;
        MM.showCurrent();
    }
}
