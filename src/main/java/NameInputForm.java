/*
 * Asks for a player name after a qualifying time and passes it to the listener's saveHighScore
 * when the Xong command is chosen; the first constructor argument is not kept.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class NameInputForm extends Form implements CommandListener {

    private Command okCommand;
    private TextField nameField;
    private MenuCanvas listener;

    public NameInputForm(MenuCanvas canvas, String title, MenuCanvas listener) {
        super(title);
        this.listener = listener;
        // Allows up to 10 characters.
        nameField = new TextField("Tên bạn", "", 10, TextField.ANY);
        append(nameField);
        okCommand = new Command("Xong", Command.OK, 0);
        addCommand(okCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // The typed text is passed as is, even when it is empty; saveHighScore then makes the
            // menu current again.
            listener.saveHighScore(nameField.getString());
        }
    }
}
