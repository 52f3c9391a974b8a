/*
 * Runnable that re-reads each resource in the cache's active list from its named stream, one at a
 * time, then empties that list and clears the cache's cleanerThread field.
 */
package unnamed;

/**
 * 在后台逐个重新加载资源，每个资源之间间隔 60 ms
 */
final class ResourceReloader implements Runnable {
  private final ResourceCache owner;
  
  ResourceReloader(ResourceCache cache) {
    owner = cache;
  }
  
  public final void run() {
    // The size is read again on every pass, so entries appended during the run are reloaded too. A
    // failure is logged and the loop moves on.
    for (int n = 0; n < ResourceCache.getActiveModels(owner).size(); n++) {
      try {
        Thread.sleep(60);
        Resource zModel = (Resource) ResourceCache.getActiveModels(owner).elementAt(n);
          zModel.readStream(ResourceCache.openResourceStream(zModel.name), true);
          zModel.finishLoad();
      } catch (Exception e) {
        ConsoleForm.logError("getResourceBackground",e);
      }
    }
    ResourceCache.getActiveModels(owner).removeAllElements();
    owner.cleanerThread = null;
  }
}
