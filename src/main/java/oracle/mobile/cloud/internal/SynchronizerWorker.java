/*
 * Routes cache and sync requests to processor objects and runs them on a background scheduler
 * thread. The request methods (get, post, put, patch and delete of objects, collections, files and
 * raw resources) each build a processor bound to the current Identity. They wrap the caller's
 * SynchronizerRequestCallback with createCallback and queue the work, returning at once. Results
 * come back through that wrapper, which also notifies registered ResourceObservers of creates,
 * updates and deletes. Eviction and purge instead block the caller until the scheduled task has
 * run. Several methods read settings or mIdentity, which are first set by initialize.
 */
package oracle.mobile.cloud.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.processor.AbstractProcessor;
import oracle.mobile.cloud.internal.processor.AbstractRestProcessor;
import oracle.mobile.cloud.internal.processor.DeleteProcessor;
import oracle.mobile.cloud.internal.processor.EvictionProcessor;
import oracle.mobile.cloud.internal.processor.FileMultiPartInputStream;
import oracle.mobile.cloud.internal.processor.GetProcessor;
import oracle.mobile.cloud.internal.processor.PatchProcessor;
import oracle.mobile.cloud.internal.processor.PostProcessor;
import oracle.mobile.cloud.internal.processor.PurgeDbProcessor;
import oracle.mobile.cloud.internal.processor.PutProcessor;
import oracle.mobile.cloud.internal.processor.RefreshStorageProcessor;
import oracle.mobile.cloud.internal.processor.ResourceKind;
import oracle.mobile.cloud.internal.processor.RestProcessorCallback;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.rest.RestWorker;
import oracle.mobile.cloud.internal.storage.ResourceContainer;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.maf.ResourceObserver;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

public final class SynchronizerWorker
        implements Synchronizer, SynchronizerTest
{
  /**
   * Receives every task queued by invokeRestProcessor, invokeProcessor and refreshStorage; stop
   * sets it to null.
   */
  private Scheduler    scheduler     = null;
  /**
   * Nothing in this class queues work on it; it is only handed out through getLazyScheduler.
   */
  private Scheduler    lazyScheduler = null;
  /**
   * Both counters are reset to zero by initialize and only grow through the increment methods,
   * whose path argument is used just for logging.
   */
  private int          cacheHitCount;
  private int          cacheMissCount;

  /**
   * Null until initialize; getSyncPolicyForUrl and the success path of createCallback dereference
   * it without a check, while getRedirectedUrl returns null when it is missing.
   */
  private SynchronizerSettings settings;

  /**
   * Only stored and returned here; initialize consults Platform.isInMCSMode rather than this flag.
   */
  private boolean mcsMode = false;

  /**
   * Final, so registered ResourceObservers are kept across re-initialization; createCallback sends
   * create, update and delete notifications through it.
   */
  private final ResourcesObservable mResourcesObservable =
    new ResourcesObservable();

  /**
   * setCredentials and clearCredentials replace this reference with a new Identity instead of
   * changing the old one. A processor already built therefore keeps the Identity it was created
   * with.
   */
  private Identity mIdentity;

  // the simple class name
  private static String TAG = SynchronizerWorker.class.getName()
      .substring(SynchronizerWorker.class.getPackage().getName()
      .length() + 1);

  public SynchronizerWorker()
  {
    // Both schedulers are created at construction, before initialize, each with its own thread
    // name.
    scheduler = new Scheduler("Synchronizer Thread");
    lazyScheduler = new Scheduler("Lazy writer Thread");

    // Primes StorageResourceHelper with the resource and collection types listed by
    // ResourceContainer.
    StorageResourceHelper.init(ResourceContainer.getResourceTypes(),
                               ResourceContainer.getResourceCollectionTypes());
  }

  public boolean isMCSMode()
  {
    return mcsMode;
  }

  public void setMCSMode(boolean mode)
  {
    mcsMode = mode;
  }

  /**
   * The REST worker is stopped before the scheduler, so it stops taking requests before the
   * scheduler that queues them is stopped. Only the main scheduler is stopped and nulled;
   * lazyScheduler is left as it is. A second call skips the scheduler step. The timers that
   * initialize started are stopped too, so no round runs on the nulled scheduler.
   */
  public void stop( boolean wait )
  {
    Platform.getInstance().stopRefreshTimer();
    Platform.getInstance().stopCountCacheSizeTimer();
    RestWorker.getWorker().stop( wait );

    if( scheduler != null )
    {
      scheduler.stop( wait );
      scheduler = null;
    }
  }

  /**
   * Returns null once stop has run.
   */
  public Scheduler getScheduler()
  {
    return scheduler;
  }

  public Scheduler getLazyScheduler()
  {
    return lazyScheduler;
  }

  public ResourcesObservable getResourceObservable()
  {
    return mResourcesObservable;
  }

  /**
   * Queues the processor on the main scheduler and returns at once. The callback is attached
   * inside the task, right before execute, so both happen on the scheduler thread. If either step
   * throws, the caller gets a SyncError with code -1 and the exception text, or nothing when
   * callback is null.
   */
  @SuppressWarnings( "rawtypes" )
  private void invokeRestProcessor( final AbstractRestProcessor processor,
                                    final SynchronizerRequestCallback callback )
  {
    Runnable runnable = new Runnable()
    {
      public void run()
      {
        try
        {
          processor.setCalback(
            createCallback( processor,
                            callback ) );
          processor.execute();
        }
        catch( Exception e )
        {
          if( Logger.isLoaggable( 2 ) )
          {
            Logger.error( TAG,
                          "Exception invoking processor",
                          e );
          }
          if( callback != null )
          {
            callback.onError( new SyncError( -1,
                                             e.toString() ) );
          }
        }
      }
    };

    // scheduler is null after stop, so a request made after stop throws NullPointerException on
    // the caller's thread instead of reaching callback.
    scheduler.schedule( runnable );
  }

  /**
   * Runs the processor on the scheduler thread but blocks the calling thread until it finishes,
   * then rethrows any failure there as a SyncException. The one-element array carries the
   * exception from the task back to the caller, because locals captured by the anonymous class
   * must be final.
   */
  private void invokeProcessor( final AbstractProcessor processor )
  {
    // A fresh lock for each call, so concurrent callers each wait only on their own task.
    final Object syncLock = new Object();
    final SyncException[] exceptionArray = new SyncException[1];
    exceptionArray[0] = null;

    // Run function going to sync thread
    synchronized( syncLock ) { // held until wait(), so the task's notify cannot come first
    scheduler.schedule( new Runnable()
    {
      public void run()
      {
        try
        {
          processor.execute();
        }
        catch( Exception e )
        {
          // Stored rather than thrown, since a throw here would stay on the scheduler thread and
          // never reach the blocked caller.
          exceptionArray[0] = new SyncException( e );
          if( Logger.isLoaggable( 2 ) )
          {
            Logger.error( TAG,
                          "Exception performing operation!",
                          e );
          }
        }
        finally
        {
          /* Task is done */
          synchronized( syncLock )
          {
            // Runs in finally so the caller is woken on success and failure alike; it can only
            // take syncLock after the caller has released it by entering wait().
            syncLock.notify();
          }
        }
      }
    } );

      try
      {
        syncLock.wait();
      }
      catch( InterruptedException e )
      {
        // An interrupt ends the wait while the task may still be queued or running. The caller
        // gets this SyncException, and any later failure the task records is never read.
        throw new SyncException( e );
      }
    }
    // Read after the synchronized block. The task writes the array before its synchronized notify,
    // and the caller reacquires syncLock after that, so the write is visible here.
    if( exceptionArray[0] != null )
    {
      throw exceptionArray[0];
    }
  }

  // Synchronizer implementation

  public void initialize( SynchronizerSettings settings )
  {
    // Stores settings, resets the counters and points Platform at the database folder when one is
    // given. It then runs startup eviction and expiry, builds the Identity, applies the refresh
    // policy, optionally purges, and restarts the cache-size timer. If the store step fails,
    // settings and the reset counters stay in place but mIdentity is not rebuilt and nothing after
    // that step runs.
    if( Logger.isLoaggable( 1 ) )
    {
      Logger.info( TAG,
                   "****** Sync Client SDK ******" );
    }
    if( Logger.isLoaggable( 1 ) )
    {
      Logger.info( TAG,
                   "****** Release Version v1.2.11.14.0 ******" );
    }
    // Decided by Platform's flag, not this class's mcsMode field; these two lines are logged
    // without a level check.
    if( Platform.getInstance().isInMCSMode() )
    {
      Logger.info( TAG,
                   "****** Sync is working under MCS mode******" );
      Logger.info( TAG,
                   "******The backend name is " +
          Platform.getInstance().getMBEName() +
          " ******" );

    }
    this.settings = settings;

    /*
     * Initialize Statistics data
     */

    cacheHitCount = 0;
    cacheMissCount = 0;

    // Done before the sync store is first reached below; a null path leaves Platform's folder as
    // it was.
    if( settings.getDbStorageFolderPath() != null )
    {
      Platform.getInstance()
          .setApplicationFolderPath( this.settings
          .getDbStorageFolderPath() );
    }

    try
    {
      Platform.getInstance();

      // evict and expire stored resources on startup
      SyncStoreManager.getManager().getSyncStore().evictOnStartup();

      // Both startup passes use the store instance SyncStoreManager returns. An exception from
      // either becomes the SyncException below and skips the rest of initialize.
      SyncStoreManager.getManager().getSyncStore().expireOnStartup();
    }
    catch( Exception e )
    {
      e.printStackTrace();
      // The cause is printed to standard error but not chained into the SyncException, so callers
      // see only the message.
      throw new SyncException( "Error on SyncStore initialization" );
    }

    // create identity
    mIdentity = new Identity( settings.getTenantName(),
                              settings.getUsername(),
                              settings.getPassword(),
                              settings.getAppId(),
                              settings.getBaseURL() );

    // Must run after settings is assigned. The start-up refresh policy queues refreshStorage,
    // which reads mIdentity when its task runs.
    setUpRefreshTimer();

    //purge
    if( settings.getPurgeStorage() )
    {
      // purge goes through invokeProcessor, so initialize blocks until the purge task has run on
      // the scheduler thread. A purge failure is printed by purge and not rethrown, so initialize
      // still goes on to the timer below.
      purge();
    }

    //restart the cache size counting timer

    Platform.getInstance().stopCountCacheSizeTimer();
    // Stopped first so that a repeated initialize restarts the timer rather than depending on what
    // start does with one already running; the second argument works out to 120000.
    Platform.getInstance().startCountCacheSizeTimer( 5000,
                                                     1000 * 60 * 2 );
  }

  public void setCredentials( String tenantName, String username,
                              String password )
  {
    // Only tenant, user and password change; the app id and base URL are carried over from the old
    // Identity. Before initialize, or when any argument is null, nothing changes apart from a
    // warning. Requests already queued keep the Identity they were built with, but a
    // refreshStorage task reads the new one when it runs.
    if( mIdentity == null || settings == null )
    {
      if( Logger.isLoaggable( 3 ) )
      {
        Logger.warn( TAG,
                     "Synchronizer is not initialized, setCredentials() ignored" );
      }
    }
    else if( tenantName == null || username == null || password == null )
    {
      if( Logger.isLoaggable( 3 ) )
      {
        Logger.warn( TAG,
                     "One or more parameters is NULL, setCredentials() ignored" );
      }
    }
    else
    {
      mIdentity = new Identity( tenantName,
                                username,
                                password,
                                mIdentity.getAppId(),
                                mIdentity.getBaseURL() );
      if( Logger.isLoaggable( 1 ) )
      {
        Logger.info( TAG,
                     "setCredentials() success" );
      }
    }
  }

  public void clearCredentials()
  {
    if( mIdentity == null || settings == null )
    {
      if( Logger.isLoaggable( 3 ) )
      {
        Logger.warn( TAG,
                     "Synchronizer is not initialized, clearCredentials() ignored" );
      }
    }
    else
    {
      // Uses empty strings rather than null and keeps the app id and base URL; unlike
      // setCredentials, no success message is logged.
      mIdentity = new Identity( "",
                                "",
                                "",
                                mIdentity.getAppId(),
                                mIdentity.getBaseURL() );
    }
  }

  @SuppressWarnings( "rawtypes" )
  public List queuedOfflineOperations()
  {
    return null;
  }

  public void cancelOfflineOperation( OfflineOperation offlineOperation )
  {
  }

  public boolean isOffline()
  {
    // Reflects the RestWorker singleton's flag, not state held in this class.
    return RestWorker.getWorker().getIsOffline();
  }

  // ResourceObject implementation

  public void getJsonObject( String path, SyncPolicy policy,
                             SynchronizerRequestCallback completionCallback )
  {
    // Passes JsonResourceObject as the object class for getObject.
    getObject( JsonResourceObject.class,
               path,
               policy,
               completionCallback );
  }

  public void getObject( @SuppressWarnings( "rawtypes" ) Class objectClass,
                         String path, SyncPolicy policy,
                         SynchronizerRequestCallback completionCallback )
  {
    try
    {
      // Only the processor's construction runs on the caller's thread. An IOException from it goes
      // straight to completionCallback on that thread, without the null check the createCallback
      // wrapper applies; the request itself runs later on the scheduler.
      AbstractRestProcessor processor = new GetProcessor( mIdentity,
                                                          objectClass,
                                                          path,
                                                          policy,
                                                          ResourceKind.ResourceKindObject,
                                                          true );
      invokeRestProcessor( processor,
                           completionCallback );
    }
    catch( IOException e )
    {
      SyncError error = new SyncError( -1,
                                       e.toString() );
      completionCallback.onError( error );
    }
  }

  public void getCollectionOfJsonObjects( String path, SyncPolicy policy,
                                          SynchronizerRequestCallback completionCallback )
  {
    getCollectionOfObjects( JsonResourceObject.class,
                            path,
                            policy,
                            completionCallback );
  }

  @SuppressWarnings( { "rawtypes", "unchecked" } )
  public void getCollectionOfObjects( Class objectClass, String path,
                                      SyncPolicy policy,
                                      SynchronizerRequestCallback completionCallback )
  {
    // Uses ResourceCollection as the default collection class.
    getCollectionOfObjects( ResourceCollection.class,
                            objectClass,
                            path,
                            policy,
                            completionCallback );
  }

  @SuppressWarnings( "rawtypes" )
  public void getCollectionOfObjects( Class collectionClass,
                                      Class objectClass, String path,
                                      SyncPolicy policy,
                                      SynchronizerRequestCallback completionCallback )
  {
    try
    {
      AbstractRestProcessor processor = new GetProcessor( mIdentity,
                                                          objectClass,
                                                          path,
                                                          policy,
                                                          ResourceKind.ResourceKindCollection,
                                                          true );
      // Set before queueing, so it is in place before execute runs on the scheduler thread.
      processor.setCollectionClass( collectionClass );

      invokeRestProcessor( processor,
                           completionCallback );
    }
    catch( IOException e )
    {
      SyncError error = new SyncError( -1,
                                       e.toString() );
      completionCallback.onError( error );
    }
  }

  public void getFile( String path, SyncPolicy policy,
                       SynchronizerRequestCallback completionCallBack )
  {
    try
    {
      // Files pass null as the object class and rely on ResourceKindFile to select file handling.
      AbstractRestProcessor processor = new GetProcessor( mIdentity,
                                                          null,
                                                          path,
                                                          policy,
                                                          ResourceKind.ResourceKindFile,
                                                          true );

      invokeRestProcessor( processor,
                           completionCallBack );
    }
    catch( IOException e )
    {
      SyncError error = new SyncError( -1,
                                       e.toString() );
      completionCallBack.onError( error );
    }
  }

  // ---------------

  public void postObject( ResourceObject object, String collectionURI,
                          SyncPolicy policy,
                          SynchronizerRequestCallback completionCallback )
  {
    // Catches any Exception rather than only IOException, so a failure while building the
    // multipart stream also reaches completionCallback as a SyncError with code -1.
    try
    {
      AbstractRestProcessor processor = null;
      // Multipart upload applies only when the class is exactly ItemResource, compared with equals
      // so subclasses do not match. The item also needs an upload path and the type "file"; every
      // other object falls through to the plain PostProcessor below.
      if( object.getClass().equals( ItemResource.class ) )
      {
        ItemResource item = (ItemResource) object;
        if( item.getUploadFilePath() != null &&
            item.getType().equals( "file" ) )
        {

          FileMultiPartInputStream in =
            new FileMultiPartInputStream( item );

          processor =
              new PostProcessor( mIdentity, ItemResource.class, collectionURI, in,
                                 policy, ResourceKind.ResourceKindObject );

          Map<String, String> customHeaders = new HashMap<String, String>();
          customHeaders.put( "Content-Type",
                             "multipart/form-data; boundary=" +
              "Sync123x" );

          // The file size is turned into text by concatenation with an empty string. Example: a
          // 2048-byte file gives the header value "2048".
          customHeaders.put( "X-Sync-Content-Length",
                             "" + in.getFileSize() );

          processor.setCustomHeaders( customHeaders );
        }

      }

      // Still null only when the multipart branch did not apply.
      if( processor == null )
      {
        processor = new PostProcessor( mIdentity,
                                       object,
                                       collectionURI,
                                       policy,
                                       ResourceKind.ResourceKindObject );
      }

      invokeRestProcessor( processor,
                           completionCallback );
    }
    catch( Exception e )
    {
      completionCallback.onError( new SyncError( -1,
                                                 e.toString() ) );
    }
  }

  public void putObject( ResourceObject object, SyncPolicy policy,
                         SynchronizerRequestCallback completionCallback )
  {
    // Catches any Exception, unlike deleteObject and the resource methods, which catch only
    // IOException.
    try
    {
      AbstractRestProcessor processor =
        new PutProcessor( mIdentity,
                          object,
                          policy,
                          ResourceKind.ResourceKindObject );

      invokeRestProcessor( processor,
                           completionCallback );
    }
    catch( Exception e )
    {
      completionCallback.onError( new SyncError( -1,
                                                 e.toString() ) );
    }
  }

  public void deleteObject( ResourceObject object, SyncPolicy policy,
                            SynchronizerRequestCallback completionCallback )
  {
    try
    {
      AbstractRestProcessor processor =
        new DeleteProcessor( mIdentity,
                             object,
                             policy,
                             ResourceKind.ResourceKindObject );

      invokeRestProcessor( processor,
                           completionCallback );
    }
    catch( IOException e )
    {
      SyncError error = new SyncError( -1,
                                       e.toString() );
      completionCallback.onError( error );
    }
  }

  // Pass thru resource access

  public void getResource( String path, Map headers, SyncPolicy policy,
                           SynchronizerRequestCallback completionCallback )
  {
    // Uses true for lazyLoad.
    getResource( path,
                 headers,
                 policy,
                 true,
                 completionCallback );
  }

  public void getResource( String path, Map headers, SyncPolicy policy,
                           boolean lazyLoad,
                           SynchronizerRequestCallback completionCallback )
  {
    try
    {
      AbstractRestProcessor processor =
        new GetProcessor( mIdentity, path, policy, lazyLoad );

      // The caller's header map is attached as given, after construction and before the task is
      // queued.
      processor.setCustomHeaders( headers );

      invokeRestProcessor( processor,
                           completionCallback );
    }
    catch( IOException e )
    {
      SyncError error = new SyncError( -1,
                                       e.toString() );
      completionCallback.onError( error );
    }
  }

  public void putResource( String path, Map headers, SyncPolicy policy,
                           SynchronizerRequestCallback completionCallback )
  {
    try
    {
      // No body is given to the processor. The wrapper built by createCallback forwards
      // onPopulateBodyStream to the caller's callback.
      AbstractRestProcessor processor =
        new PutProcessor( mIdentity, path, null, policy );

      processor.setCustomHeaders( headers );

      invokeRestProcessor( processor,
                           completionCallback );
    }
    catch( IOException e )
    {
      SyncError error = new SyncError( -1,
                                       e.toString() );
      completionCallback.onError( error );
    }
  }

  public void postResource( String path, Map headers, SyncPolicy policy,
                            SynchronizerRequestCallback completionCallback )
  {
    try
    {
      AbstractRestProcessor processor =
        new PostProcessor( mIdentity, path, null, policy );

      processor.setCustomHeaders( headers );

      invokeRestProcessor( processor,
                           completionCallback );
    }
    catch( IOException e )
    {
      SyncError error = new SyncError( -1,
                                       e.toString() );
      completionCallback.onError( error );
    }
  }

  public void patchResource( String path, Map headers, SyncPolicy policy,
                             SynchronizerRequestCallback completionCallback )
  {
    try
    {
      AbstractRestProcessor processor =
        new PatchProcessor( mIdentity, path, null, policy );

      processor.setCustomHeaders( headers );

      invokeRestProcessor( processor,
                           completionCallback );
    }
    catch( IOException e )
    {
      SyncError error = new SyncError( -1,
                                       e.toString() );
      completionCallback.onError( error );

    }
  }

  public void deleteResource( String path, Map headers, SyncPolicy policy,
                              SynchronizerRequestCallback completionCallback )
  {
    try
    {
      AbstractRestProcessor processor =
        new DeleteProcessor( mIdentity, path, policy );

      processor.setCustomHeaders( headers );

      invokeRestProcessor( processor,
                           completionCallback );
    }
    catch( IOException e )
    {
      SyncError error = new SyncError( -1,
                                       e.toString() );
      completionCallback.onError( error );
    }
  }

  // Evict resources

  public void evictObject( ResourceObject object )
  {
    // Unlike the request methods, eviction blocks the caller until the scheduler thread has run
    // it, and rethrows any failure as SyncException.
    invokeProcessor( new EvictionProcessor( object ) );
  }

  public void evictCollection( ResourceCollection collection )
  {
    invokeProcessor( new EvictionProcessor( collection ) );
  }

  public void evictFile( ResourceFile file )
  {
    invokeProcessor( new EvictionProcessor( file ) );
  }

  public void evictResource( String uri )
  {
    if( Logger.isLoaggable( 0 ) )
    {
      Logger.debug( TAG,
                    "===evictResource" );
    }
    invokeProcessor( new EvictionProcessor( uri ) );
  }

  public void evictAllExpiredResources()
  {
    invokeProcessor( new EvictionProcessor() );
  }

  public void clearCacheForUser( String username )
  {
  }

  /*
   * Internal APIs for refreshing cache
   */

  public void refreshStorage( final SyncCacheLifeCycleListener callback )
  {
    // Builds the RefreshStorageProcessor inside the task, so it uses whatever mIdentity holds when
    // the task runs, not when it was queued. callback goes both to the processor and to the
    // completion wrapper, which calls onCacheRefreshCompleted whatever the result holds. An
    // exception thrown out of execute is only logged, and the listener is not told.
    if( Logger.isLoaggable( 0 ) )
    {
      Logger.debug( TAG,
                    "refreshStorage===worker API" );
    }

    Runnable runnable = new Runnable()
    {
      public void run()
      {
        try
        {
          RefreshStorageProcessor processor =
            new RefreshStorageProcessor( mIdentity, callback );
          processor.execute( new RestProcessorCallback()
          {
            @Override
            public void onComplete( Object sender,
                                    RestMethodResult result )
            {
              callback.onCacheRefreshCompleted();
            }
          } );
        }
        catch( Exception e )
        {
          if( Logger.isLoaggable( 2 ) )
          {
            Logger.error( TAG,
                          "refreshStorage-Exception",
                          e );
          }
        }
      }
    };

    // Like the request methods, this returns before the refresh has run.
    scheduler.schedule( runnable );
  }

  //Statistics counter

  public int getCacheHitCount()
  {
    return cacheHitCount;
  }

  public void incrementCacheHitCount( String targetPath )
  {
    if( Logger.isLoaggable( 0 ) )
    {
      Logger.debug( TAG,
                    "Cache hit for " + targetPath );
    }
    // A plain increment with no synchronization; the count is read back through getCacheHitCount.
    cacheHitCount++;
  }

  public int getCacheMissCount()
  {
    return cacheMissCount;
  }

  public void incrementCacheMissCount( String targetPath )
  {
    if( Logger.isLoaggable( 0 ) )
    {
      Logger.debug( TAG,
                    "Cache miss for " + targetPath );
    }
    cacheMissCount++;
  }

  public SynchronizerSettings getSettings()
  {
    return settings;
  }

  public void purge()
  {
    try
    {
      // Blocks until the purge task has finished; any exception, including the SyncException
      // rethrown by invokeProcessor, is printed and swallowed.
      invokeProcessor( new PurgeDbProcessor() );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  public SyncPolicy getSyncPolicyForUrl( URL url )
  {
    // settings is dereferenced without a check, unlike in getRedirectedUrl below.
    return settings.getSyncPolicyForUrl( url );
  }

  public URL getRedirectedUrl( URL url )
  {
    if( settings != null )
    {
      return settings.getRedirectedUrl( url );
    }
    return null;

  }

  public void registerResourceObserver( ResourceObserver observer )
  {
    mResourcesObservable.addObserver( observer );
  }

  public void unregisterResourceObserver( ResourceObserver observer )
  {
    mResourcesObservable.deleteObserver( observer );
  }

  //-----------Storage Observer ---------------

  public void registerStoreObserver( SyncStoreObserver storeObserver )
  {
    // Adds the observer to whichever store SyncStoreManager returns at call time.
    SyncStoreManager.getManager().getSyncStore().addObserver( storeObserver );
  }

  public void unregisterStoreObserver( SyncStoreObserver storeObserver )
  {
    SyncStoreManager.getManager().getSyncStore()
        .deleteObserver( storeObserver );
  }

  private RestProcessorCallback createCallback( final AbstractRestProcessor processor,
                                                final SynchronizerRequestCallback callback )
  {
    // Adapts a processor's result to the caller's callback and to the observers. On success the
    // caller hears first, then exactly one observer notification goes out, then the settings'
    // synchronizer callback may be told. Failures reach only the caller.
    return new RestProcessorCallback()
    {
      @Override
      public void onComplete( Object sender,
                              RestMethodResult result )
      {
        try
        {
          // Success needs both an empty or null message and a null exception. Example: an empty
          // message with an exception is a failure; an empty message with no exception is a
          // success.
          String errorMessage = result.getErrorMessage();
          Exception exception = result.getException();
          if( ( errorMessage == null || errorMessage.length() == 0 ) &&
              exception == null )
          {
            SyncResource resource = result.getResource();

            // The observer notifications below go out whether or not a caller callback was given.
            if( callback != null )
            {
              if( Logger.isLoaggable( 0 ) )
              {
                Logger.debug( TAG,
                              "Notify on request success" );
              }
              // Example: a pass-through GET that produces a response string but no parsed
              // SyncResource gets onSuccess with the string. When both are null, onSuccess
              // receives a null resource.
              String strResponse = result.getResponseString();
              if( resource == null && strResponse != null )
              {
                callback.onSuccess( strResponse,
                                    result.getStatusCode() );
              }
              else
              {
                callback.onSuccess( resource,
                                    result.getStatusCode() );
              }
            }

            // send notification only after onSuccess
            int type = processor.getMethodType();
            // 4 is the DELETE method type
            if( type == 4 )
            {
              if( Logger.isLoaggable( 0 ) )
              {
                Logger.debug( TAG,
                              "Notify on delete " + processor.getPath() );
              }
              // A delete is reported by path, while create and update notifications pass the
              // resource, which may be null.
              mResourcesObservable.notifyOnDelete( processor.getPath() );
            }
            else if( result.isNewLocalEntry() )
            {
              if( Logger.isLoaggable( 0 ) )
              {
                Logger.debug( TAG,
                              "Notify on create" );
              }
              mResourcesObservable.notifyOnCreate( resource );
            }
            else
            {
              if( Logger.isLoaggable( 0 ) )
              {
                Logger.debug( TAG,
                              "Notify on update" );
              }
              mResourcesObservable.notifyOnUpdate( resource );
            }

            // Skipped when the processor reports the result as served from cache, so this callback
            // only hears of results that were not.
            if( settings.getSynchronizerCallback() != null &&
                resource != null && !processor.servicedFromCache() )
            {
              settings.getSynchronizerCallback()
                  .onResourceRefreshed( resource );
            }
          }
          else
          {
            // Log Error
            if( callback != null )
            {
              // In this branch a missing message implies a non-null exception, because a null
              // message together with a null exception took the success branch. Without a
              // callback, the failure is dropped.
              if( errorMessage == null || errorMessage.length() == 0 )
              {
                errorMessage = exception.toString();
              }
              if( exception != null &&
                  Logger.isLoaggable( 2 ) )
              {
                Logger.error( TAG,
                              "Exception processing request!",
                              exception );
              }
              // Keeps the result's status code as the error code, unlike the -1 used for local
              // failures.
              callback.onError( new SyncError( result.getStatusCode(),
                                               errorMessage ) );
            }
          }
        }
        catch( Exception e )
        {
          if( Logger.isLoaggable( 2 ) )
          {
            Logger.error( TAG,
                          "Exception invoking SynchronizerRequestCallback!",
                          e );
          }
          if( callback != null )
          {
            // Also catches exceptions thrown by the caller's own onSuccess or by an observer, so a
            // request can receive onSuccess followed by onError.
            callback.onError( new SyncError( -1,
                                             e.getMessage() ) );
          }
        }
      }

      @Override
      public void onFileDownloadProgressUpdate( long bytesReceived,
                                                long totalExpectedBytes )
      {
        try
        {
          if( callback != null )
          {
            callback.onFileDownloadProgressUpdate( bytesReceived,
                                                   totalExpectedBytes );
          }
        }
        catch( Exception e )
        {
          if( Logger.isLoaggable( 2 ) )
          {
            Logger.error( TAG,
                          "Exception invoking SynchronizerRequestCallback!",
                          e );
          }
          // callback is non-null here, since the try body does nothing when it is null.
          callback.onError( new SyncError( -1,
                                           e.getMessage() ) );
        }
      }

      @Override
      public void onPopulateBodyStream( OutputStream output )
        throws Exception
      {
        if( callback != null )
        {
          // Exceptions from the caller propagate to the processor, since this method declares
          // throws Exception.
          callback.onPopulateBodyStream( output );
        }
      }
    };
  }

  //-------------------------------------------------------------------------
  //Get last sync time
  //--------------------------------------------------------------------------

  public Date getLastSyncTime( String uri )
  {
    // Asks the store which kind is cached at uri, then reads that kind and returns its last sync
    // time. An unknown kind, a missing entry or any exception gives null.
    int kind =
      SyncStoreManager.getManager().getSyncStore().getCachedResourceKind( uri );

    try
    {

      if( kind == ResourceKind.ResourceKindObject )
      {
        if( Logger.isLoaggable( 0 ) )
        {
          Logger.debug( TAG,
                        "=== uri=" + uri );
        }
        ResourceObject obj =
          SyncStoreManager.getManager().getSyncStore()
              .readResourceObject( uri );

        if( obj != null )
        {
          return obj.getLastSyncTime();
        }
        if( Logger.isLoaggable( 0 ) )
        {
          Logger.debug( TAG,
                        "=== obj null" );
        }
      }
      else if( kind == ResourceKind.ResourceKindCollection )
      {
        ResourceCollection obj =
          SyncStoreManager.getManager().getSyncStore()
              .readResourceCollection( uri,
                                       ResourceCollection.class,
                                       false );

        if( obj != null )
        {
          return obj.getLastSyncTime();
        }
      }
      else if( kind == ResourceKind.ResourceKindFile )
      {
        ResourceFile obj =
          SyncStoreManager.getManager().getSyncStore()
              .readFileResource( uri );

        if( obj != null )
        {
          return obj.getLastSyncTime();
        }
      }
      else
      {
        return null;
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    return null;
  }

  //-----------Auto refresh cache-----------------

  private void setUpRefreshTimer()
  {
    if (settings.getRefreshPolicy() ==
            SynchronizerSettings.PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS &&
        settings.getRefreshInterval() > 0 ) {
      // The interval is in seconds and is converted to milliseconds, so 300 becomes 300000. The
      // periodic policy with an interval of zero or less starts no timer. The none policy and
      // unknown values do nothing.
      Platform.getInstance().startRefreshTimer( settings.getRefreshInterval() * 1000,
                                                settings.getSynchronizerCallback() );
    } else if (settings.getRefreshPolicy() ==
                   SynchronizerSettings.PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP) {
      // Queues a single refresh on the scheduler with the settings' synchronizer callback as
      // listener; nothing here repeats it.
      refreshStorage( settings.getSynchronizerCallback() );
    }

  }

  /**
   * Header values map to the refresh policies by name. An unknown value is logged and the current
   * policy is kept.
   */
  public void setUpRefreshConfig( Map headers )
  {
    if( headers.containsKey( "X-Sync-Refresh-Policy" ) )
    {
      String refreshPolicy = (String) headers.get( "X-Sync-Refresh-Policy" );

      // Compared with equals, so only these three exact lowercase strings change the policy.
      if( refreshPolicy.equals( "refresh-none" ) ) {
        settings.setRefreshPolicy( SynchronizerSettings.PERIODIC_REFRESH_POLICY_REFRESH_NONE );
      } else if( refreshPolicy.equals( "refresh-expired-item-on-start-up" ) ) {
        settings.setRefreshPolicy( SynchronizerSettings.PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP );
      } else if( refreshPolicy.equals( "periodically-refresh-expired-items" ) ) {
        settings.setRefreshPolicy( SynchronizerSettings.PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS );
      } else {
        Logger.error( TAG, "Invalid refresh policy assigned" );
      }
    }

    if( headers.containsKey( "X-Sync-Refresh-Interval" ) )
    {
      // A non-numeric value makes Integer.parseInt throw NumberFormatException. That happens after
      // the policy may already have changed and before the timers below are reset.
      int refreshInterval = Integer.parseInt( (String) headers.get( "X-Sync-Refresh-Interval" ) );
      settings.setRefreshInterval( refreshInterval );
    }

    // The old refresh timer is stopped before setUpRefreshTimer may start a new one with the
    // updated policy and interval.
    Platform.getInstance().stopRefreshTimer();
    scheduler.stop( true );

    setUpRefreshTimer();

  }

}
