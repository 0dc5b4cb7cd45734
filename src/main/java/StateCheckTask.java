import java.util.TimerTask;

final class StateCheckTask extends TimerTask {

    private final Enemy enemy;

    StateCheckTask(Enemy enemy) {
        this.enemy = enemy;
    }

    @Override
    public final void run() {
        // Calls update only while the stage is in play (state 1) and no dialog is open (getDialogChoice() returns -1).
        if (Enemy.stageOf(enemy).state == 1 && Enemy.stageOf(enemy).getDialogChoice() == -1) {
            enemy.update();
        }
    }
}
