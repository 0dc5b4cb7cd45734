/*
 * Shows a fixed story as a form with one Back command. When Back is chosen, the form puts the game
 * back into state 1. On stage 2 it also gives the game a fresh Timer and restarts every fish's
 * timer with that Timer. Then it calls restart. The form registers itself as its own command
 * listener, so Back reaches commandAction with no outside wiring.
 */
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// Form hiển thị truyện cổ tích
final class StoryForm extends Form implements CommandListener {
    /**
     * Matched by identity in commandAction to recognise Back.
     */
    private Command backCommand;
    private GameCanvas game;

    /**
     * Only game is stored. The story is appended as a single string item, and the form sets itself
     * as command listener.
     */
    public StoryForm(GameCanvas canvas, GameCanvas game, String title) {
        super(title);
        this.game = game;

        // The whole story is one string, with paragraphs separated by \n and most of them starting
        // with three spaces.
        String storyText = "Vào đời Hùng Vương, một vùng quê cách xa kinh đô Phong Châu, có một cậu bé mồ côi, thường theo người lớn đi săn bắn và đánh cá.\n"
            + "   Năm tám tuổi, cậu bé được lên kinh đô và gặp vua Hùng. Thấy cậu bé thông minh, nhà vua nhận làm con nuôi và đặt tên là Mai An Tiêm…\n"
            + "   Lớn lên, Mai An Tiêm rất khỏe mạnh và chăm chỉ làm việc. Vua Hùng cưới vợ cho An Tiêm và cho cả hai vợ chồng đi phá rừng, làm rẫy trồng trọt. Chỉ ít lâu sau, An Tiêm đã dựng được nhà cửa và gặt được nhiều thóc lúa chứa đầy kho. Thấy thế, bọn người ganh tị tâu với vua Hùng: \n"
            + " - \"An Tiêm coi thường ơn Vua. Hắn cho rằng của cải làm ra đều là nhờ ơn Trời và tài sức của hai vợ chồng hắn với các con\".\n"
            + "   Vua Hùng nghe tâu giận lắm, không cần tìm hiểu hư, thực ra sao! Nhà Vua truyền lệnh đầy gia đình An Tiêm ra một hòn đảo hoang vắng ở biển \u00d0ông. Ngoài lương khô đủ ăn trong vài ngày, không được mang theo gì hết xem còn nhờ Trời vào đâu.\n"
            + "   Thế là cả gia đình An Tiêm lênh đênh ở giữa biển khơi. Cuối cùng, thuyền tới một hòn đảo hoang đầy cát trắng. Ngoài ít lương khô, không có một con dao hoặc một hột giống gì nữa. Vợ An Tiêm khóc. Chàng dỗ vợ:\n"
            + " - \"Chúng ta là người có khối óc và hai bàn tay thì gian nan, vất vả mấy cũng vượt qua được!\"\n"
            + "   Hôm sau, An-Tiêm kiếm được cành cây nhọn, liền đào đất xuống thật sâu và thấy nước ngọt để uống. Rồi chàng cùng các con bẻ cành cây, khuân đá sắp lại làm nhà trú mưa nắng. Vợ chàng xuống ven biển mò được cua, cá ăn thêm. Nhờ kiếm được những viên đá lửa lớn, An Tiêm đánh hai viên đá vào nhau là có lửa để nấu cua, luộc ốc...\n"
            + "   Một hôm, An Tiêm thấy có con chim trắng ở đâu bay tới, làm rơi hột đen đen xuống bãi cát trắng. Nghĩ rằng chim ăn được thì người cũng ăn được, An Tiêm đem hột này trồng thử. Mấy tháng sau, những hột ấy mọc thành những cây nhỏ bò lan trên mặt cát. Cây có nhiều trái màu xanh thẫm to bằng đầu người lớn. An Tiêm hái một trái đem về cho cả nhà ãn thấyruột đỏ mà ngọt, lại có lắm nước. Thế là An Tiêm liền trồng thêm nhiều nữa. \n"
            + "   \u00d0ến khi dưa có nhiều trái rồi, An Tiêm dùng que nhọn vạch chữ vào, thả xuống biển cho trôi đi khắp nơi.\nThuyền buôn qua lại, vớt được trái này, ăn thấy ngon, liềm tìm tới đảo, đổi hàng hóa, vải, gạo lấy những trái đó đem đi các nơi bán. \u00d0ó là trái dưa hấu, tức quả dưa đỏ.\n"
            + "   Tiếng đồn về \"quả dưa đỏ\" đến tai vua Hùng. Vua biết tài của An Tiêm nên cho cả gia đình An Tiêm trở lại đất liền. Lần này vua lại phong thưởng cho cả gia đình An Tiêm và khuyên chàng dạy cho mọi người cách trồng dưa. Kể từ đó, nước Văn Lang có thêm loại dưa hấu đỏ vừa để ăn, vừa để bán.";

        // A BACK-type command with priority 1, whose placement is left to the device.
        backCommand = new Command("Trở lại", Command.BACK, 1);

        append(storyText);
        addCommand(backCommand);
        // Without this registration, choosing Back would never call commandAction.
        setCommandListener(this);
    }

    /**
     * Ignores every command except backCommand, and never reads displayable.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if(command == backCommand) {
            // Back always sets state 1 (play) before restarting the game.
            game.state = 1;
            // On stage 2 (the sea) a new Timer is stored on the game before any fish's task starts, so
            // each fish started with game sees that timer.
            if(game.stage == 2) {
                game.timer = new Timer();
                // Each element of fishes gets startTimer(game), so no element may be null when
                // stage is 2.
                for(int i = 0; i < game.fishes.length; i++)
                    game.fishes[i].startTimer(game);
            }
            // Runs on every stage, after the state change and any timer setup.
            game.restart();
        }
    }
}
