package unnamed;

/**
 * Low-priority thread that watches the time since the last key or pointer input. It wakes every
 * minimum inactivity time; once the maximum inactivity time has passed without input, it ends the
 * player the way player.end(false) does (the end page, then quit).
 */
final class InactivityWatchdog extends Thread {
    private final PlayerCanvas player;

    InactivityWatchdog(PlayerCanvas player) {
        this.player = player;
    }

    public final void run() {
        while (this.player.isRunning()) {
            try {
                // Checks come only every minimum time, so the end can come up to that long after
                // the maximum has passed.
                Thread.sleep(PlayerCanvas.getMinInactivityTime(this.player));
            } catch (InterruptedException e) {
                // An interrupt ends the watchdog for good.
                return;
            }

            long now = System.currentTimeMillis();
            if (now - PlayerCanvas.getLastInputTime(this.player) >= PlayerCanvas.getMaxInactivityTime(this.player)) {
                // Reset first, so that if the player keeps running, the next wake does not end it
                // again straight away.
                PlayerCanvas.setLastInputTime(this.player, now);
                this.player.end(false, 0);
            }
        }
    }
}
