import java.util.TimerTask;

final class StateCheckTask extends TimerTask {

    private final Enemy manager;

    StateCheckTask(Enemy manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Calls update only while the stage is in phase 1 and remainingTicks() returns -1.
        if (Enemy.stageOf(manager).phase == 1 && Enemy.stageOf(manager).remainingTicks() == -1) {
            manager.update();
        }
    }
}
