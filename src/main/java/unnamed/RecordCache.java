package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Stores image data in Record Stores.
 */
public final class RecordCache 
{

  //Contains all the loaded Record Store IDs
  public static final Hashtable memoryKeys = new Hashtable();

  //Maps keys to their Record Store IDs
  public static final Hashtable storeNames = new Hashtable();

  //Keys that are registered or used most recently
  private static final Vector recentKeys = new Vector();

  //Keys stored but not yet marked as used
  private static final Vector dirtyKeys = new Vector();

  /** Forgets which Record Stores are loaded */
  public static void clearAll()
  {
    // Only the in-memory index is cleared. Stores already written stay on disk, and their keys
    // stay in storeNames.
    memoryKeys.clear();
  }
    
  /** Deletes "P_" Record Stores and "C_" Record Stores that are not loaded */
  public static void deleteStaleStores(final String[] ids)
  {
    if(ids == null){
      return;
    }
    int n = ids.length;
    MORANGE.log("BC: " + n);
    for(int i=0; i<ids.length; i++){
      // Every "P_" store is deleted. A "C_" store is deleted only when it is not listed in
      // memoryKeys. Any other name is always kept.
      if(!StringUtil.isEmpty(ids[i])
        && (ids[i].startsWith("P_")
         || (ids[i].startsWith("C_") && !memoryKeys.containsKey(ids[i]))
        )
      ){
        try{
          RecordStore.deleteRecordStore(ids[i]);
          // n counts stores left over, and a failed delete keeps its store counted. For example,
          // with 10 ids and 3 deletions the log reads "BC: 10", then "AC: 7".
          n--;
        }catch(final Exception e){
          MORANGE.log("ClearCache: " + e);
        }
      }
    }

    MORANGE.log("AC: " + n);
  }

  private static void addIfAbsent(final Vector v, final String key)
  {
    // Each key is kept at most once. A key that is already present is not moved, so its position
    // reflects when it was first added.
    if (!v.contains(key)) {
      v.addElement(key);
    }
  }

  private static void removeKey(final Vector v, final String key)
  {
    v.removeElement(key);
  }

  /** Registers the record store that belongs to a key.
   *  @param key Unique name of the image
   *  @param  recordStoreId The name of the record store
   */
  public static synchronized void register(final String key, final String recordStoreId)
  {
    if(StringUtil.isEmpty(key) || StringUtil.isEmpty(recordStoreId)){
      return;
    }

    addIfAbsent(recentKeys, key);
    storeNames.put(key, recordStoreId);
    // memoryKeys maps each store name to itself and is used as a set. deleteStaleStores spares the
    // names listed here.
    memoryKeys.put(recordStoreId, recordStoreId);
  }

  /** Specify that some record-stores are in memory */
  public static synchronized void markUsed(final String key, final String recordStoreName)
  {
    if(StringUtil.isEmpty(recordStoreName)){
      return;
    }

    memoryKeys.put(recordStoreName, recordStoreName);
    // A used key leaves the dirty list and joins the recent list. Each list is trimmed separately
    // by evictAll.
    removeKey(dirtyKeys, key);
    addIfAbsent(recentKeys, key);
  }

  /** Deletes the oldest entries until at most 150 remain */
  private static synchronized void evictOldest(final Vector v){
    if(v == null){
      return;
    }

    // Entries are removed from the front, oldest first. For example, 153 entries lose the first 3.
    while(v.size() > 150){
      final String recordStoreName = (String)storeNames.remove((String)v.firstElement());
      RecordStore2.delete(recordStoreName, true);
      memoryKeys.remove(recordStoreName);
      v.removeElementAt(0);
      
      ImageCache.getInstance().remove(recordStoreName);
    }     
  }
  
  public static synchronized void evictAll(){
    // Dirty keys are trimmed before recent ones, and each list is capped at 150 on its own.
    evictOldest(dirtyKeys);
    evictOldest(recentKeys);
  }

  /**
   * Saves image data in a record store.
   * @return name of the record store, or null if nothing was stored
   */
  public static synchronized String store(final String httpUrl, byte[] imageData) {
    if(StringUtil.isEmpty(httpUrl) || imageData == null || imageData.length == 0){
      return null;
    }

    final String id = StringUtil.toCacheKey(httpUrl);

    String recordStoreKey = null;
    
    if(!MORANGE.useFcCache)
    {
      // A URL already mapped reuses its store name, so writing it again overwrites the same store.
      if((recordStoreKey = (String)storeNames.get(id)) == null)
      {
        // The "C_" prefix lets deleteStaleStores drop this store unless markUsed or register lists
        // it in memoryKeys.
        recordStoreKey = new StringBuffer("C_").append(Utils.nextId()).toString();

        // A new entry stays dirty until markUsed is called for its key.
        addIfAbsent(dirtyKeys, id);
        storeNames.put(id, recordStoreKey);
      }
      RecordStore2.write(recordStoreKey, imageData, true);

      MORANGE.log("S: " + dirtyKeys.size() +" "+storeNames.size() +" "+id + " " + recordStoreKey);
    }
    else
    {
      final FileConnectionManager fcc = FileConnectionFactory.getConnection();
      final String subPath = new StringBuffer().append(id).append(MORANGE.midlet.username).toString();
      fcc.write(subPath, imageData);
    }

    return recordStoreKey;
  }

  public static synchronized boolean contains(final String httpUrl)
  {
    if(StringUtil.isEmpty(httpUrl)){
      return false;
    }

    final String id = StringUtil.toCacheKey(httpUrl);

    if(!MORANGE.useFcCache)
    {
      final String recordStoreKey = (String)storeNames.get(id);
      return !StringUtil.isEmpty(recordStoreKey);
    }

    final FileConnectionManager fcc = FileConnectionFactory.getConnection();
    final String subPath = new StringBuffer().append(id).append(MORANGE.midlet.username).toString();
    return fcc.exists(subPath);
  }

  /**
   * Loads the image data stored for the given url.
   * @return stored image data, or null if there is none
   */
  public static synchronized byte[] load(final String httpUrl) {
      if(StringUtil.isEmpty(httpUrl)){
        return null;
      }
      
      final String id = StringUtil.toCacheKey(httpUrl);

      byte[] imageData = null;

      if(!MORANGE.useFcCache)
      {
          final String recordStoreKey = (String)storeNames.get(id);         
          // An unknown URL returns null without touching storage.
          if(recordStoreKey == null){
            return null;
          }

          if((imageData = RecordStore2.read(recordStoreKey, true)) == null){
            MORANGE.log("Invalid Cache. Deleted: " + id + " " + recordStoreKey);
            remove(httpUrl);
          }
      }
      else
      {
        final FileConnectionManager fcc = FileConnectionFactory.getConnection();
        final String subPath = new StringBuffer().append(id).append(MORANGE.midlet.username).toString();
        imageData = fcc.read(subPath);
      }

      return imageData;
  }

  /** Called when file is not found etc. */
  public static synchronized void remove(final String httpUrl){ 
    if(StringUtil.isEmpty(httpUrl)){
      return;
    }

    final String id = StringUtil.toCacheKey(httpUrl);

    if(!MORANGE.useFcCache)
    {
      String recordStoreKey;
      // Storage and the image cache are cleared only when a store name was mapped. The key leaves
      // both lists either way.
      if((recordStoreKey = (String)storeNames.remove(id)) != null){
        RecordStore2.delete(recordStoreKey, true);
        memoryKeys.remove(recordStoreKey);
        ImageCache.getInstance().remove(recordStoreKey);
      }

      removeKey(dirtyKeys, id);
      removeKey(recentKeys, id);
    }
    else
    {
      final FileConnectionManager fcc = FileConnectionFactory.getConnection();
      final String subPath = new StringBuffer().append(id).append(MORANGE.midlet.username).toString();
      fcc.delete(subPath);
    }
  }

}
