import java.util.TimerTask;

final class StateCheckTask extends TimerTask {

    private final Enemy manager;

    StateCheckTask(Enemy manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Calls update only while the stage is in play (state 1) and no dialog is open (getDialogChoice() returns -1).
        if (Enemy.stageOf(manager).state == 1 && Enemy.stageOf(manager).getDialogChoice() == -1) {
            manager.update();
        }
    }
}
