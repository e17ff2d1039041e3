/*
 * Shows a page that is read from a byte stream, possibly packed, into a list of queue entries, and
 * lets the user browse and submit it. loadBytes unpacks the data and calls loadPage, which reads
 * entries, groups the entries that follow a container action item, and builds a script runner from
 * the last payload entry; loadBytes then reports to the controller, lays the page out and starts
 * the runner. The image helpers walk the same item tree, nested action item children included, to
 * list, fill or release images. openItem records a form's target, method and search key, and
 * submitForm writes them with tagged screen fields and a body. Touch and key input goes to the
 * controller's card before the page.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import morange.smartui.SmartCanvas;

public class BrowserPage extends BaseScreen
{
    /**
     * Refresh has priority 1 and Exit 10000. Home and the separator take their priorities from
     * anchorCommand's, 101 and 100 below it, so Home always sits one step before the separator.
     */
    public static final Command refreshCommand=new MenuCommand("Refresh",Command.SCREEN,1);
    
    public static final Command exitCommand=new MenuCommand("Exit",Command.SCREEN,10000);
    
    public static final Command homeCommand=new MenuCommand("Home Screen",Command.SCREEN,anchorCommand.getPriority()-101);
    
    public static final Command separatorCommand=new MenuCommand("-",Command.SCREEN,anchorCommand.getPriority()-100);
    
    /**
     * Shared with other pages: its card takes input first and sets the card height, and its idle,
     * busy and cache state steer loading, painting and the Back key.
     */
    public HttpRequest controller;
    
    /**
     * Set by openItem to the form item being submitted. matchesSearch still writes this one form
     * item, and submitForm clears it at the end.
     */
    public QueueEntry lastItem;
    
    /**
     * Set by openItem for a form. submitForm writes them and then clears all but searchKey, so the
     * next submit needs a new form selection.
     */
    public String targetUrl;
    public String formMethod;
    public String httpMethod;
    public String searchKey;
    
    /**
     * Used as the body by submitForm only when pendingBody is null and binaryName is not empty.
     * Both are cleared once written.
     */
    public String binaryName;
    public byte[] binaryBody;
    
    /**
     * Takes precedence over the binary body and the item list in submitForm, and is cleared after
     * it is written.
     */
    public ImageSprite pendingBody;
    
    /**
     * Only cancelLoad takes this lock, so it serializes cancels and not page loading.
     */
    private Object lock=new Object();
    
    /**
     * Translated once, when the class loads.
     */
    private static final String loadingText=Strings.translate("Loading");
    
    public BrowserPage(HttpRequest controller)
    {
        super("",null,false);
        
        this.controller=controller;
    }
    
    public final String getScreenTitle()
    {
        // Falls back to a single space when the title from the base screen is empty.
        return StringUtil.orDefault(super.getScreenTitle()," ");
    }
    
    public void addCommands(Vector c)
    {
        // Pinned pages get only the commands they were set up with (no Home).
        if(pinned)
        {
            for(int i=0;commands!=null && i<commands.size();i++) addCommand(c,(Command)commands.elementAt(i));
            
            return;
        }
        
        // Unpinned pages get Refresh, a separator and Home, in that order of adding.
        addCommand(c,refreshCommand);
        addCommand(c,separatorCommand);
        addCommand(c,homeCommand);
    }
    
    public final String getMimeType()
    {
        return null;
    }
    
    public final boolean isCached()
    {
        return false;
    }
    
    /**
     * Turns off loading on the controller, not on this page.
     */
    public void cancelLoad()
    {
        synchronized(lock)
        {
            controller.setLoading(false);
        }
    }
    
    /**
     * Bit 2 of the shared flags word. loadBytes clears it before it parses new data.
     */
    public final boolean isFlagSet(){return (flags&2)!=0;}
    public final void setFlag(boolean value){flags=value?flags|2:flags&~2;}
    
    public final String getCurrentUrl()
    {
        // Prefers the name url set by setName and falls back to the page url.
        return StringUtil.orDefault(super.url,getPageUrl());
    }

    /**
     * Clears the image of each image sprite and action item, and removes its source from the data
     * cache. It then recurses into the children of action items. A null list is ignored. Each list
     * is locked while it is walked.
     */
    public static void releaseImages(Vector items)
    {
        if(items==null) return;
        
        synchronized(items)
        {
            for(int i=0;i<items.size();i++)
            {
                QueueEntry item=(QueueEntry)items.elementAt(i);
                
                if(item instanceof ImageSprite)
                {
                    ImageSprite sprite=(ImageSprite)item;
                    
                    sprite.setImage(null);
                    
                    DataCache.remove(sprite.getSrc());
                }
                else if(item instanceof ActionItem)
                {
                    ActionItem action=(ActionItem)item;
                    
                    action.setImage(null);
                    
                    DataCache.remove(action.getSrc());
                    
                    releaseImages(action.children);
                }
            }
        }
    }
    
    public final void onShowing()
    {
        super.onShowing();
        
        // A pinned page shown with no card on the controller drops its images.
        if(pinned && controller.card==null) releaseImages(items);
    }

    public void onHide()
    {
        super.onHide();
        
        // An empty page whose controller is not idle starts loading again as it is hidden.
        if(items.isEmpty() && !controller.isIdle()) controller.startLoad();

        // Resets the mode of the top card to 0 so it does not keep its state while hidden.
        if(getTopCard()!=null) getTopCard().setMode((byte)0);
        
        // A pinned page attaches itself to the controller when the controller has no card.
        if(pinned && controller.card==null) controller.attachPage(this);
    }

    /**
     * Only the first item counts: it returns null when the list is empty or the first entry is not
     * a card, even if a card comes later.
     */
    public final Card getTopCard()
    {
        synchronized(items)
        {
            if(items.isEmpty()) return null;

            QueueEntry firstItem=(QueueEntry)items.firstElement();
            if(!(firstItem instanceof Card)) return null;

            return (Card)firstItem;
        }
    }
    
    private void readPage(InputStream stream) throws IOException
    {
        // Reads the page header into this object, then registers the page under the url it set.
        IoUtil.readInto(stream,this);
        
        setName(super.url);
    }
    
    /**
     * The page is cleared before the header is read. A page that is not fresh keeps only its
     * header data. Otherwise entries are read until the stream is empty, the loading flag is
     * turned off, or a card arrives.
     */
    public final synchronized void loadPage(InputStream stream,boolean freshPage) throws IOException
    {
        QueueEntry queueEntry;
        PromptItem promptItem;
        ActionItem actionItem;
        PayloadReader lastDataItem=null;
        ByteArrayInputStream in;
        
        Vector grouping=null;
                
        clearPage();
        
        readPage(stream);
        
        if(!freshPage)return;
        
        // Resources are cleared only without bbMgr and only when option bit 0x4000 is set in the
        // page options.
        if(MORANGE.bbMgr==null && (options&0x4000)!=0)MORANGE.clearResources();
        
            loading=true;
           
            boolean inline=isStreaming();
            
            boolean groupInline=false;
            
            while(stream.available()>0 && loading)
            {
                queueEntry=QueueEntry.read(this,stream);

                // An entry that QueueEntry.read returns as null is skipped, and the loop goes on.
                if(queueEntry==null) continue;
            
                if(queueEntry instanceof Card)
                {
                    // A card is added and ends reading, so anything after it in the stream is not
                    // parsed.
                    addItem(queueEntry);
                    
                    break;
                }
                else if(queueEntry instanceof PromptItem)
                {
                    promptItem=(PromptItem)queueEntry;
                    
                    // Items without a target take the page default
                    if(promptItem.target<0) 
                    {
                        // The default target applies only to items that have a url. Example:
                        // target -1, an empty url and fallbackTarget 3 give target 3.
                        if(defaultTarget>=0 && !StringUtil.isEmpty(queueEntry.getUrl()))
                        {
                            promptItem.target=defaultTarget;
                        }
                        else if(fallbackTarget>=0)
                        {
                            promptItem.target=fallbackTarget;
                        }
                    }
                    
                    // With Java's precedence this reads as (nothing asks for inline and no inline
                    // group is open) or the text is empty. Such items are stored whole; the rest
                    // are expanded by SmileyPicker into the open group or into the page items.
                    if(!inline && !promptItem.inline && (grouping==null || !groupInline) || StringUtil.isEmpty(promptItem.text))
                    {
                        if(grouping==null)
                        {
                            addItem(promptItem);
                        }
                        else
                        {
                            grouping.addElement(promptItem);
                            
                            // Items put straight into a group bypass addItem, so they are marked
                            // as added here.
                            promptItem.markAdded();
                        }
                    }
                    else
                    {
                        SmileyPicker.expand
                        (
                            this,(grouping==null)?items:grouping,
                            promptItem.text,
                            -1,-1,
                            promptItem.flags,promptItem.target,promptItem.style,
                            promptItem.getUrl(),false,promptItem
                        );
                    }
                }
                else if(queueEntry instanceof ActionItem)
                {
                    actionItem=(ActionItem)queueEntry;
                    
                    // A container opens a new group and sets whether it is inline. A container met
                    // while a group is open is still added at page level and replaces that group,
                    // so groups do not nest.
                    if(actionItem.isContainer())
                    {
                        groupInline=actionItem.isInline();
                        
                        grouping=new Vector();
                        
                        actionItem.setItems(grouping);
                        
                        addItem(actionItem);
                    }
                    else if(grouping!=null)
                    {
                        // A closing action item ends the current group
                        groupInline=false;
                        grouping=null;
                    }
                    else
                    {
                        addItem(actionItem);
                    }
                }
                else
                {
                    // While a group is open, every other entry, sprites included, goes into the
                    // group. Outside a group a sprite's children are added as page items right
                    // after it.
                    if(grouping!=null)
                    {
                        grouping.addElement(queueEntry);
                        
                        queueEntry.markAdded();
                    }
                    else if(queueEntry instanceof ImageSprite)
                    {
                        addItem(queueEntry);
                        
                        Vector children=((ImageSprite)queueEntry).getChildren();
                        
                        if(children!=null)
                        {
                            for(int i=0;i<children.size();i++)
                            {
                                addItem((ImageSprite)children.elementAt(i));
                            }
                        }
                    }
                    else
                    {
                        addItem(queueEntry);
                    }
                }
                
                // Frame entries are also added to the items above. Here they are hidden and listed
                // in frames, and continue skips the payload check for them.
                if(queueEntry instanceof FrameItem)
                {
                    ((FrameItem)queueEntry).setShown(false);
                    frames.addElement(queueEntry);
                    
                    continue;
                }
	
                // Each later payload entry replaces the earlier one, so only the last one feeds
                // the script runner.
                if(queueEntry instanceof PayloadReader) lastDataItem=(PayloadReader)queueEntry;
            }
            
            if(lastDataItem!=null)
            {
                in=new ByteArrayInputStream(lastDataItem.payload);

                // The runner is only created here; loadBytes starts it after layout.
                scriptRunner=new ScriptRunner(this,in);

                in.close();
            }
    }

    public final synchronized void loadBytes(byte[] data,boolean validate) throws IOException
    {
        // Null or empty data leaves the current page as it is.
        if(data==null || data.length==0) return;
        
        setFlag(false);
        
        long ms=System.currentTimeMillis();
        
        // The garbage collector is asked to run before unpacking and again before parsing, each
        // time with the size of the packed data.
        MORANGE.midlet.gcIfLessThan(data.length);
        
        InputStream stream=IoUtil.unpack(new ByteArrayInputStream(data));
        
        setUpdating(false);
        
        MORANGE.midlet.gcIfLessThan(data.length);
        
        loadPage(stream,validate);
        
        stream.close();
        
        // The raw data is only handed on when the controller keeps a cache
        if(controller.cacheData==null) data=null;
        
        // After parsing, every prompt item on the page level gets flag 0x20. Items inside groups
        // are not visited.
        synchronized(items)
        {
            for(int i=0;i<items.size();i++)
            {
                QueueEntry item=(QueueEntry)items.elementAt(i);
                
                if(item instanceof PromptItem)
                {
                    ((PromptItem)item).flags|=0x20;
                }
            }
        }
        
        // A page url with a '#' in it is also set as the name url.
        if(StringUtil.lowerCase(getPageUrl()).indexOf('#')>=0) setNameUrl(getPageUrl());
        
        MORANGE.log(
            "WV.FB: "+this+" "+HttpRequest.lastLoaded+" "+
            (System.currentTimeMillis()-ms)+
            "ms. "+items.size()+" : "+getPageUrl()
        );

        // The controller gets the raw data only when it keeps a cache, and null otherwise.
        controller.onPageLoaded(this,data);
        
        // The page is marked loaded and laid out before the script thread starts, so the script
        // sees the final layout.
        setLoaded(true,false);
        relayout();
        
        startLoaderThread();
    }
     
    private void startLoaderThread()
    {
        // Starts a new thread on each call; nothing starts when the page had no payload entry.
        if(scriptRunner!=null)
        {
            (new Thread(scriptRunner)).start();
        }
    }
    
    public final void requestPage(boolean fresh,boolean prefetch)
    {
        // Asks the controller for this page's url with its default title and owner flags. fresh
        // and prefetch are passed through.
        controller.request(getPageUrl(),super.defaultTitle,this,ownerFlags,fresh,prefetch);
    }
    
    /**
     * Returns true when the command was handled and false otherwise, so other listeners can try.
     */
    public boolean handleCommand(Command command,Displayable d)
    {
        if(command==refreshCommand)
        {
            controller.reload();
            
            requestPage(true,true);
        }
        else if(command==exitCommand)
        {
            MORANGE.midlet.destroyApp(true);
        }
        else if(command==homeCommand)
        {
            HttpRequest.goHome();
        }
        else if(command instanceof MenuCommand)
        {
            MenuCommand menuCommand=(MenuCommand)command;
            
            // Type 2 commands that target a menu item, an action item or a prompt item are opened.
            // Any other queue entry target is activated, whatever the command type.
            if(menuCommand.type==2 && menuCommand.target instanceof MenuItem2)
            {
                openItem((MenuItem2)menuCommand.target);
            }
            else if(menuCommand.type==2 && menuCommand.target instanceof ActionItem)
            {
                openItem((ActionItem)menuCommand.target);
            }
            else if(menuCommand.type==2 && menuCommand.target instanceof PromptItem)
            {
                openItem((PromptItem)menuCommand.target);
            }
            else if(menuCommand.target instanceof QueueEntry)
            {
                ((QueueEntry)menuCommand.target).activate();
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * handleItem gets the first chance. A form item then records its submit data, and a submit
     * runs whenever a recorded form with a target and method remains. Otherwise the base screen
     * opens the entry.
     */
    public boolean openItem(QueueEntry entry)
    {
        if(handleItem(entry)) return true;
        
        if(entry instanceof FormItem && ((FormItem)entry).isForm())
        {
            // The target falls back to the page url and the method to GET. Example: a form with no
            // url and no method name submits to the page url with GET.
            targetUrl=StringUtil.orDefault(entry.getUrl(),getPageUrl());
            formMethod=entry.getMethod();
            httpMethod=StringUtil.orDefault(((FormItem)entry).getMethodName(),"GET");
            searchKey=StringUtil.lowerCase(entry.getText());
            lastItem=entry;
        }
        
        // After submitForm, targetUrl and httpMethod are null, so this branch runs again only when
        // a new form is opened.
        if(lastItem!=null && !StringUtil.isEmpty(targetUrl) && !StringUtil.isEmpty(httpMethod))
        {
            MORANGE.log(targetUrl+" "+httpMethod);
            controller.submitForm(this);
            
            return true;
        }

        return super.openItemDefault(entry);
    }
    
    public final boolean handleLink(OpenUrlRequest request)
    {
        // The controller goes home before the link is handed to it.
        controller.goHome();
        
        return controller.handleLink(this,request,true);
    }

    public void clearPage()
    {
        super.clearPage();
        
        // Cacheable pages also drop their record cache entry under the page url.
        if(super.isCacheable())
        {
            RecordCache.remove(getPageUrl());
        }
    }
    
    public void resetPage()
    {
        clearPage();
    }
    
    /**
     * Decodes the data after its four-byte header. Any error is logged and gives null. The result
     * is cached only when post is true and it is not the placeholder: with bbMgr the decoded
     * object is stored, otherwise the raw bytes after the header.
     */
    public static Object loadObjectData(String url,byte[] data,boolean post)
    {
        if(data==null) return null;
        
        Object object=null;
        
        try
        {
            // The first four bytes are a header
            object=BinaryCodec.decode(data,4,data.length-4);
        }
        catch(OutOfMemoryError e)
        {
            MORANGE.log("DIFB: "+e+" "+url+" "+data);
            
            return null;
        }
        catch(Throwable e)
        {
            MORANGE.log("DIFB1: "+e+" "+url+" "+data);
            
            return null;
        }

        if(object==Resources.placeholder || !post) return object;

        if(MORANGE.bbMgr!=null)
        {
            DataCache.store(url,object);
        }
        else
        {
            DataCache.store(url,data,4,data.length-4);
        }
        
        return object;
    }

    /**
     * Image.createImage(String) loads the image from the named resource. The image is cached under
     * url only when post is true and it is not the placeholder; any error is logged and gives
     * null.
     */
    public static Image loadImage(String url,String src,boolean post)
    {
        try
        {
            Image src_=Image.createImage(src);

            if(src_==Resources.placeholder || !post) return src_;
            
            DataCache.store(url,src_);
            
            return src_;
        }
        catch(OutOfMemoryError e)
        {
            MORANGE.log("DIFP: "+e+" "+url+" "+src);
        }
        catch(Throwable e)
        {
            MORANGE.log("DIFP1: "+e+" "+url+" "+src);
        }
        
        return null;
    }
    
    /**
     * The ram table is checked before the rms table. A null key, or a missing table, gives null.
     */
    private static Object lookupResource(Hashtable ram,Hashtable rms,String key)
    {
        if(key==null) return null;
        
        Object result=null;

        if(ram!=null) result=ram.get(key);
        if(result==null && rms!=null) result=rms.get(key);

        return result;
    }

    /**
     * Focus is cleared before images are replaced. Each url is resolved against the page and
     * looked up, and a value is assigned only when it has the expected type, so existing images
     * stay when nothing is found. Card slot images use index 0 for normal, 1 for focus and 2 for
     * pressed.
     */
    private static void resolveResources(BrowserPage owner,Hashtable ram,Hashtable rms,Vector items)
    {
        synchronized(items)
        {
            owner.clearFocus();
            
            for(int i=0;i<items.size();i++)
            {
                QueueEntry entry=(QueueEntry)items.elementAt(i);
                
                if(entry instanceof ActionItem)
                {
                    ActionItem action=(ActionItem)entry;
                    
                    Object object=lookupResource(ram,rms,owner.resolveUrl(action.getSrc()));
                    
                    if(object instanceof Image) action.setImage((Image)object);
                    
                    object=lookupResource(ram,rms,owner.resolveUrl(action.overlayUrl));
                    
                    if(object instanceof Image) action.overlayImage=(Image)object;
                    
                    object=lookupResource(ram,rms,owner.resolveUrl(action.getBackUrl()));
                    
                    if(object instanceof Image) action.setBackImage((Image)object);
                    
                    Vector children=action.children;
                    
                    if(children!=null)
                    {
                        // A container's layout is reset before its children receive new images.
                        action.resetLayout();
                        
                        resolveResources(owner,ram,rms,children);
                    }
                }
                else if(entry instanceof ImageSprite)
                {
                    ImageSprite image=(ImageSprite)entry;
                    
                    Object object=lookupResource(ram,rms,owner.resolveUrl(image.getSrc()));
                    
                    if(object instanceof Image)
                    {
                        image.setImage((Image)object);
                    }
                    else if(object instanceof AnimationData)
                    {
                        // Only sprites accept animation data; action items and card slots take
                        // images only.
                        image.setAnimation((AnimationData)object);
                    }
                    
                    object=lookupResource(ram,rms,owner.resolveUrl(image.overlayUrl));
                    
                    if(object instanceof Image) image.overlayImage=(Image)object;
                }
                else if(entry instanceof Card)
                {
                    Card card=(Card)entry;
                    
                    for(int j=0;j<card.slots.size();j++)
                    {
                        CardSlot slot=(CardSlot)card.slots.elementAt(j);
                        
                        Object object=lookupResource(ram,rms,owner.resolveUrl(slot.imageUrl));
                        
                        if(object instanceof Image) slot.images[0]=(Image)object;
                        
                        object=lookupResource(ram,rms,owner.resolveUrl(slot.focusImageUrl));
                        
                        if(object instanceof Image) slot.images[1]=(Image)object;
                        
                        object=lookupResource(ram,rms,owner.resolveUrl(slot.pressedImageUrl));
                        
                        if(object instanceof Image) slot.images[2]=(Image)object;
                    }
                }
            }
        }
    }
    
    public final void applyResources(Hashtable ram,Hashtable rms)
    {
        // Updates stay off while the resources are applied; the page then lays out and repaints.
        setUpdating(false);
        
        resolveResources(this,ram,rms,items);
        
        updateLayout();
        
        setUpdating(true);
    }
    
    // Returns the url only if it is not cached yet
    private static String filterUncached(String url)
    {
        // Returns null for a null url, or for a url that the data cache already holds.
        if(url!=null && !DataCache.contains(url)) return url;
        
        return null;
    }
    
    // Queues a request when the image is missing or has the wrong size
    private static void addMissingImage(String url,Image image,BrowserPage owner,Vector requests,int width,int height,byte quality)
    {
        String resolved;
        
        // A request is made when the image is missing, is the placeholder, or has a width or
        // height that differs from a requested size above 0. Example: width 40 and a 32-pixel
        // image request a reload, while width 0 skips the check. The url must also resolve to
        // something not yet cached.
        if((image==null || image==Resources.placeholder || width>0 && image.getWidth()!=width || height>0 && image.getHeight()!=height)
            && !StringUtil.isEmpty(url) && !StringUtil.isEmpty(resolved=filterUncached(owner.resolveUrl(url))))
        {
            requests.addElement(new ImageRequest(resolved,width,height,quality));
        }
    }
    
    private static void addImageRequests(BrowserPage owner,Vector items,Vector requests,Vector excluded)
    {
        if(items==null) return;
        
        synchronized(items)
        {
            // Requests for one entry are collected here first, then deduplicated against those
            // already listed and the excluded urls before they are added.
            Vector found=new Vector();
            
            for(int i=0;i<items.size();i++)
            {
                QueueEntry entry=(QueueEntry)items.elementAt(i);
                
                // Entries marked noImages add no requests, but their children are still visited
                // below.
                if(entry instanceof ActionItem && !((ActionItem)entry).noImages)
                {
                    ActionItem action=(ActionItem)entry;
                    
                    addMissingImage(action.getSrc(),action.getImage(),owner,found,action.imageWidth,action.imageHeight,(byte)-1);
                    addMissingImage(action.overlayUrl,action.getOverlayImage(),owner,found,0,0,(byte)-1);
                    addMissingImage(action.getBackUrl(),action.getBackImage(),owner,found,action.backWidth,action.backHeight,(byte)-1);
                }
                else if(entry instanceof ImageSprite && !((ImageSprite)entry).noImages)
                {
                    ImageSprite image=(ImageSprite)entry;
                    
                    addMissingImage(image.getSrc(),image.image,owner,found,image.imageWidth,image.imageHeight,image.quality);
                    addMissingImage(image.overlayUrl,image.overlayImage,owner,found,0,0,image.quality);
                }
                else if(entry instanceof Card)
                {
                    Card card=(Card)entry;
                    
                    for(int j=0;j<card.slots.size();j++)
                    {
                        CardSlot slot=(CardSlot)card.slots.elementAt(j);
                        
                        addMissingImage(slot.imageUrl,slot.images[0],owner,found,0,0,(byte)-1);
                        addMissingImage(slot.focusImageUrl,slot.images[1],owner,found,0,0,(byte)-1);
                        addMissingImage(slot.pressedImageUrl,slot.images[2],owner,found,0,0,(byte)-1);
                    }
                }
                
                for(int j=0;j<found.size();j++)
                {
                    ImageRequest request=(ImageRequest)found.elementAt(j);
                    
                    if(request!=null && !StringUtil.isEmpty(request.url) && !ImageRequest.contains(requests,request.url)
                        && !excluded.contains(request.url))
                    {
                        requests.addElement(request);
                    }
                }
                
                // Emptied after each entry so a request is not checked twice.
                found.removeAllElements();
                
                if(entry instanceof ActionItem)
                {
                    addImageRequests(owner,((ActionItem)entry).children,requests,excluded);
                }
            }
        }
    }
    
    public final void collectImageRequests(Vector requests,Vector excluded)
    {
        addImageRequests(this,items,requests,excluded);
    }
    
    // Applies cached and loaded images; true when nothing is left missing
    public final boolean loadCachedImages()
    {
        // Images from the data cache go into cached, and the resource loader fills fetched.
        // applyResources looks in cached first.
        Hashtable fetched=new Hashtable();
        Hashtable cached=new Hashtable();
        Vector missing=new Vector();
        
        gatherResources(items,cached,missing);
        
        if(!missing.isEmpty())
        {
            // The resource loader is called only when some url is still missing from the data
            // cache.
            ResourceLoader.load(getCurrentUrl(),missing,cached,fetched);
        }
        
        // Every key that either table now holds is taken off the missing list, so what remains was
        // found nowhere.
        Enumeration[] enumerations={cached.keys(),fetched.keys()};
        
        for(int i=0;i<enumerations.length;i++)
        {
            Enumeration enumeration=enumerations[i];
            
            while(enumeration.hasMoreElements())
            {
                missing.removeElement(enumeration.nextElement());
            }
        }
        
        applyResources(cached,fetched);
        
        repaintPage();
        
        boolean empty=missing.isEmpty();
        
        // Only the local tables are cleared. fetched is not cleared, and the images already
        // assigned stay.
        cached.clear();
        missing.removeAllElements();
        
        return empty;
    }

    /**
     * Urls already loaded are skipped. Each url is looked up in the data cache, and any not found
     * is queued once for the resource loader.
     */
    private static void loadCachedResources(Vector urls,Hashtable loadedResources,Vector rmsQueue)
    {
        String key;
        Object object;
        
        for(int i=0;i<urls.size();i++)
        {
            key=(String)urls.elementAt(i);

            if(loadedResources.containsKey(key)) continue;
                
            if((object=DataCache.load(key))==null)
            {
                if(!rmsQueue.contains(key))rmsQueue.addElement(key);
            }
            else
            {
                loadedResources.put(key,object);
            }
        }
    }
    
    private void addResourceUrl(Vector urls,String url,Image v)
    {
        // Queues the resolved url only when the image is missing or is the placeholder and the url
        // is not empty.
        if((v==null || v==Resources.placeholder) && !StringUtil.isEmpty(url))
            urls.addElement(resolveUrl(url));
    }
    
    private void gatherResources(Vector items,Hashtable loadedResources,Vector rmsQueue)
    {
        if(items==null) return;
        
        synchronized(items)
        {
            // The url list grows across entries and is cleared only after the loop. Urls seen
            // earlier are skipped by the loaded and queued checks.
            Vector urls=new Vector();
            
            for(int i=0;i<items.size();i++)
            {
                QueueEntry entry=(QueueEntry)items.elementAt(i);
                
                if(entry instanceof ActionItem)
                {
                    ActionItem image=(ActionItem)entry;
                    
                    addResourceUrl(urls,image.getSrc(),image.getImage());
                    addResourceUrl(urls,image.overlayUrl,image.getOverlayImage());
                    addResourceUrl(urls,image.getBackUrl(),image.getBackImage());
                }
                else if(entry instanceof ImageSprite)
                {
                    ImageSprite image=(ImageSprite)entry;
                    
                    addResourceUrl(urls,image.getSrc(),image.image);
                    addResourceUrl(urls,image.overlayUrl,image.overlayImage);
                }
                else if(entry instanceof Card)
                {
                    Card card=(Card)entry;
                    
                    for(int j=0;j<card.slots.size();j++)
                    {
                        CardSlot slot=(CardSlot)card.slots.elementAt(j);
                        
                        addResourceUrl(urls,slot.imageUrl,slot.images[0]);
                        addResourceUrl(urls,slot.focusImageUrl,slot.images[1]);
                        addResourceUrl(urls,slot.pressedImageUrl,slot.images[2]);
                    }
                }
                
                loadCachedResources(urls,loadedResources,rmsQueue);
                
                // Children are gathered after the parent's urls, so they share the same tables.
                if(entry instanceof ActionItem)
                {
                    gatherResources(((ActionItem)entry).children,loadedResources,rmsQueue);
                }
            }
            
            urls.removeAllElements();
        }
    }
    
    private boolean matchesSearch(QueueEntry item)
    {
        // The item's lowercased text must contain searchKey. Form items match only when they are
        // the form being submitted, and an empty key matches every other item.
        if(StringUtil.lowerCase(item.getText()).indexOf(searchKey)>=0 && (item==lastItem || !(item instanceof FormItem)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void writeItems(Vector items,OutputStream output) throws IOException
    {
        synchronized(items)
        {
            // Only page-level items are checked; the children of grouped items are not written.
            for(int i=0;i<items.size();i++)
            {
                if(matchesSearch((QueueEntry)items.elementAt(i)))
                    ((QueueEntry)items.elementAt(i)).write(output);
            }
        }
    }
    
    public final void submitForm(OutputStream output) throws IOException
    {
        // Layout: resolved url, method, a count byte, then that many tag-and-value fields, then
        // the body.
        String url=resolveUrl(targetUrl);
        
        MORANGE.log("Submit: "+url);
        
        IoUtil.writeBytes(output,StringUtil.toBytes(url));
        
        IoUtil.writeBytes(output,StringUtil.toBytes(httpMethod));
            
        formMethod=null;
        httpMethod=null;
        
        targetUrl=null;
        
        // Number of tagged fields that follow
        output.write(
            (StringUtil.isEmpty(requestTag)?0:1)+
            
            (MORANGE.midlet.SEND_USERAGENT_TO_MOAGENT?1:0)+7
        );
        
        if(!StringUtil.isEmpty(requestTag))
        {
            output.write(9);
            
            IoUtil.writeBytes(output,StringUtil.toBytes(requestTag));
        }
        
        output.write(4);
        
        IoUtil.writeBytes(output,StringUtil.toBytes(getPageUrl()));
        
        output.write(80);
        // Tag 80 carries four fifths of the content width as a short. Example: a width of 240
        // gives 192.
        IoUtil.writeBytes(output,IoUtil.toBytes((short)(BaseScreen.contentWidth()*4/5)));
        
        output.write(81);
        // One byte from PREFIX_BYTES, chosen by the current imageQualityIndex.
        IoUtil.writeBytes(output,new byte[]{MailHandler.PREFIX_BYTES[MailHandler.imageQualityIndex]});
        
        output.write(85);
        IoUtil.writeBytes(output,IoUtil.toBytes((short)BaseScreen.contentWidth()));
        
        if(MORANGE.midlet.SEND_USERAGENT_TO_MOAGENT)
        {
            output.write(86);
            IoUtil.writeBytes(output,StringUtil.toBytes(MORANGE.midlet.USER_AGENT));
        }
        
        output.write(87);
        IoUtil.writeBytes(output,IoUtil.toBytes((short)BaseScreen.contentHeight()));
            
        output.write(88);
        
        IoUtil.writeBytes(output,IoUtil.toBytes((short)SmartCanvas.screenWidth));
        
        output.write(89);
        
        IoUtil.writeBytes(output,IoUtil.toBytes((short)SmartCanvas.screenHeight));
            
        if(pendingBody!=null)
        {
            pendingBody.write(output);
            pendingBody=null;
        }
        else if(binaryBody!=null && !StringUtil.isEmpty(binaryName))
        {
            // A binary body is written as its name with a mobinary: prefix, followed by the data.
            IoUtil.writeBytes(output,StringUtil.toBytes("mobinary:"+binaryName));
            
            IoUtil.writeData(output,binaryBody);
            
            binaryBody=null;
            binaryName=null;
        }
        else
        {
            // With no other body, the matching page items are written.
            writeItems(items,output);
        }
        
        lastItem=null;
    }
    
    public final void onPointerPressed(int x,int y)
    {
        Card thisCard;
        
        // A card that handles the press consumes it, and the page does not see it.
        if((thisCard=controller.card)!=null && 
            thisCard.handleTouch(x,y,true)) return;
        
        super.onPointerPressed(x,y);
    }
    
    public final void onPointerReleased(int x,int y)
    {
        // Releases go straight to the page; the card never gets them.
        super.onPointerReleased(x,y);
    }
    
    public final void onPointerDragged(int x,int y)
    {
        Card thisCard;
        
        if((thisCard=controller.card)!=null && 
            thisCard.handleTouch(x,y,false)) return;
        
        super.onPointerDragged(x,y);
    }
    
    /**
     * With a card shown, key events reach the card; otherwise the page handles the key.
     */
    public final boolean onKeyAction(int keyCode)
    {
        int action=keyAction(keyCode);

        if(controller.card!=null)
        {
            // Left/right go to the page first; the card gets them only if the page did not react
            if(MORANGE.bbMgr==null && (action==Canvas.LEFT || action==Canvas.RIGHT))
            {
                // keyEvents is compared before and after the page handles the key. If the count
                // did not change, the page ignored the key, and the card gets it. The key is
                // reported as handled in either case.
                int state=keyEvents;

                super.onKeyAction(keyCode);

                if(keyEvents==state) controller.card.handleKey(action);

                return true;
            }
            
            // The card's other keys are passed to the page only when the card does not take them.
            if(controller.card.handleKey(action)) return true;
        }
        
        return super.onKeyAction(keyCode);
    }
    
    public void paintContent(Graphics g)
    {
        super.paintContent(g);
        
        // The loading indicator is drawn only while the controller is both idle and busy.
        if(controller.isIdle() && controller.isBusy())
        {
            // The text is empty unless the controller shows visible text or the communicator state
            // is not 0.
            String text=(controller.isVisibleText() || MORANGE.midlet.communicator.state!=0)?loadingText:"";
            
            if(controller.useKit) IoUtil.drawLoading(g,this,text); else 
            {
                int bar=Resources.bar.getHeight();
                // The bar sits above the card, the soft keys and the status bar. Two rows of the bar
                // image are tiled one pixel apart across the screen width.
                int p_y=SmartCanvas.screenHeight-getCardHeight()-bar-StatusBarMetrics.getHeight()-SoftKeyMetrics.getHeight();
                
                for(int i=0;i<SmartCanvas.screenWidth;i++)
                {
                    g.drawImage(Resources.bar,i,p_y,0);
                    g.drawImage(Resources.bar,i,p_y-bar,0);
                }
                
                g.setFont(Resources.font);
                // 16777215 is 0xFFFFFF, white. The text is centered on the screen width.
                g.setColor(16777215);
                g.drawString(text,(screenWidth-g.getFont().stringWidth(text))/2,p_y+Resources.baselineOffset-bar/2,0);
            }
        }
    }

    public boolean hasCard()
    {
        return controller.card!=null;
    }
    
    /**
     * Returns 0 without a card, so the loading bar moves down to the soft keys.
     */
    public final int getCardHeight()
    {
        Card thisCard;
        
        if((thisCard=controller.card)!=null) return thisCard.getHeight();
        
        return 0;
    }
    
    public final void paintCard(Graphics g)
    {
        Card thisCard;
        
        if((thisCard=controller.card)!=null) thisCard.paint(g);
    }
    
    /**
     * Must match handleBack: overlay first; a pinned page shows Back while loading can be
     * cancelled, Hide when hiding is enabled, or a blank label. Unpinned pages return null.
     */
    public String getLeftSoftLabel()
    {
        if(overlay!=null) return overlay.getLeftLabel(); else
        if(pinned) return (controller.isVisibleText() && controller.isBusyOrEmpty())?"Back":MORANGE.midlet.ENABLE_HIDE?"Hide":" ";
        
        return null;
    }
    
    public boolean handleBack()
    {
        if(overlay!=null)
        {
            overlay.close();
        }
        else if(pinned)
        {
            // The Back key cancels a visible load; otherwise, when hiding is enabled, it pauses
            // the app. Either way the key counts as handled on a pinned page.
            if(controller.isVisibleText() && controller.isBusyOrEmpty()) cancelLoad(); else 
            if(MORANGE.midlet.ENABLE_HIDE) MORANGE.midlet.pauseApp();
        }
        else
        {
            return false;
        }
        
        return true;
    }
    
    public void setup(Vector state,CommandListener root,boolean load)
    {
        // The load flag makes the page pinned. Null state or a null listener leaves the previous
        // value.
        pinned=load;
        
        if(state!=null) commands=state;
        if(root!=null) setListener(root);
    }

    public final void setName(String baseUrl)
    {
        // Read before the base class changes the url, so the old registry entry can be removed.
        String oldUrl=super.url;
        
        super.setName(baseUrl);
        
        if(!StringUtil.isEmpty(oldUrl)) PageRegistry.getInstance().pages.remove(oldUrl);
        
        if(!StringUtil.isEmpty(baseUrl))
        {
            // The entry stores the base url after the base class updated it, resolved against this
            // page.
            PageRegistry.getInstance().pages.put(
                baseUrl,
                new PageEntry(
                    baseUrl,this,
                    resolveUrl(super.baseUrl)
                )
            );
        }
    }
    
    public boolean isScrollable()
    {
        // Always false for this page type.
        return false;
    }
    
    public final boolean isVisible()
    {
        return true;
    }

}
