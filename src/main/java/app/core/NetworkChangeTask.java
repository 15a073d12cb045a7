package app.core;

/**
 * Does nothing when there is no hub. Otherwise it posts an OwnerTask carrying networkChanged to the
 * worker handler.
 */
public final class NetworkChangeTask implements Runnable {
   public final boolean networkChanged;

   public NetworkChangeTask(boolean networkChanged) {
      this.networkChanged = networkChanged;
   }

   @Override
   public final void run() {
      SyncSession hub = ViewerHub.getHub();
      if (hub != null) {
         OwnerTask task = new OwnerTask(hub, this.networkChanged, 3);
         hub.scheduler.getClass();
         ViewerHub.workerHandler.post(task);
      }

   }
}
