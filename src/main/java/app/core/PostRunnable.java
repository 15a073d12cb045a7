package app.core;

/**
 * Does nothing when there is no hub. Otherwise it posts an OwnerTask carrying flag to the worker
 * handler.
 */
public final class PostRunnable implements Runnable {
   public final boolean flag;

   public PostRunnable(boolean flag) {
      this.flag = flag;
   }

   @Override
   public final void run() {
      ViewerHub state = ViewerHub.instance;
      SyncSession hub = ViewerHub.getHub();
      if (hub != null) {
         OwnerTask task = new OwnerTask(hub, this.flag, 3);
         hub.scheduler.getClass();
         ViewerHub.workerHandler.post(task);
      }

   }
}
