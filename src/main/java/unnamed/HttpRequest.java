package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;

import morange.smartui.SmartCanvas;

/**
 * The browser: a controller with a stack of pages that it loads and shows, and at the same time a
 * single request (tag, url, body) whose text reply goes to a script runner or a listener.
 * Registered as the handler of "moapp:" links, which it opens as pages.
 */
public class HttpRequest extends HttpClient implements Runnable, UrlHandler
{
    public static String lastLoaded;
    
    static
    {
        BaseScreen.registerUrlHandler("moapp",new HttpRequest());
    }
    
    public String tag;
    public String url;
    public String body;
    public ScriptRunner runner;
    public int callbackId=-1;
    
    public boolean background;
    public boolean interactive=true;
    public boolean useKit;
    
    public Card card;
    
    /** The record store key of the page being loaded (BrowserPage hands on its bytes when set). */
    public String cacheData;
    
    public Vector pages=new Vector();
    
    private Vector commands;
    private CommandListener commandListener;
    private boolean pinned;
    private byte mode=1;
    private boolean started;
    
    public HttpRequest()
    {
        super((BrowserPage)null);
    }
    
    public HttpRequest(String tag,String url,String body,ScriptRunner runner,int callbackId)
    {
        this();
        
        this.tag=tag;
        this.url=url;
        this.body=body;
        this.runner=runner;
        this.callbackId=callbackId;
    }
    
    public HttpRequest(String tag,String url,String body,ResponseListener listener)
    {
        this(tag,url,body,null,-1);
        
        this.listener=listener;
    }
    
    /** As a request: fetches url and hands the reply on. */
    public void run()
    {
        ResponseListener l=listener;
        
        if(l!=null) l.onStart();
        
        byte[] data=null;
        
        busy=true;
        
        try
        {
            data=fetch(url,body==null?null:StringUtil.toBytes(body));
        }
        catch(Throwable e)
        {
            MORANGE.log("HR.R: "+url+" "+e);
        }
        
        busy=false;
        
        if(runner!=null) runner.notifyRequest(this,data==null?"":StringUtil.fromBytes(data));
        
        if(l!=null) l.onResponse(this,null,data);
    }
    
    public void setListener(ResponseListener listener)
    {
        setResponseListener(listener);
    }
    
    /** Commands, command listener and pinning given to each page this controller opens. */
    public void setCommands(Vector commands,CommandListener listener,boolean pinned)
    {
        this.commands=commands;
        this.commandListener=listener;
        this.pinned=pinned;
    }
    
    /** The transition used to show pages (SmartCanvas.showWithMode). */
    public void setMode(byte mode)
    {
        this.mode=mode;
    }
    
    public void setBusy(boolean busy)
    {
        this.busy=busy;
    }
    
    public boolean isLoading()
    {
        return busy;
    }
    
    public boolean isBusy()
    {
        return busy;
    }
    
    /** True once the current page's load has been started. */
    public boolean isIdle()
    {
        return started;
    }
    
    public boolean isVisibleText()
    {
        return interactive;
    }
    
    public boolean isBusyOrEmpty()
    {
        return busy || page==null || page.items.isEmpty();
    }
    
    public void setLoading(boolean loading)
    {
        if(loading) busy=true; else cancel();
        
        if(!loading && page!=null) page.loading=false;
    }
    
    public void reload()
    {
        setLoading(false);
    }
    
    /** Opens url as a new page (4 arguments: a page, shown on load when in the background). */
    public void send(String tag,String url,int timeout,String body)
    {
        send(url,body,timeout,tag,background,true);
    }
    
    /** asPage false: a plain request whose reply goes to the listener. */
    public void send(String url,String body,int timeout,String tag,boolean background,boolean asPage)
    {
        this.timeout=timeout>0?timeout:DEFAULT_TIMEOUT;
        this.background=background;
        
        if(!asPage)
        {
            this.url=url;
            this.tag=tag;
            this.body=body;
            
            busy=true;
            
            new Thread(this).start();
            
            return;
        }
        
        BrowserPage target=newPage(url);
        
        if(!background) show(target);
        
        openPage(target,url,true,body);
    }
    
    private BrowserPage newPage(String url)
    {
        BrowserPage target=new BrowserPage(this);
        
        // Only the first page of a pinned browser is pinned.
        target.setup(commands,commandListener,pinned && pages.isEmpty());
        target.setName(url);
        
        return target;
    }
    
    private void show(BrowserPage target)
    {
        pushPage(target);
        
        target.showWithMode(mode);
    }
    
    private void openPage(final BrowserPage target,final String url,final boolean fresh,final String body)
    {
        started=true;
        
        // Only a page that is not on show when its load starts (opened in the background) is shown
        // when it arrives, so a page the user has left meanwhile does not come back.
        final boolean inBackground=page!=target;
        
        new Thread()
        {
            public void run()
            {
                if(load(url,target,fresh,body==null?null:StringUtil.toBytes(body)) && inBackground && page!=target) show(target);
                
                target.repaintPage();
            }
        }.start();
    }
    
    public void request(String url,String title,BrowserPage target,Object owner,boolean fresh,boolean prefetch)
    {
        if(target.controller!=this)
        {
            super.request(url,title,target,owner,fresh,prefetch);
            
            return;
        }
        
        if(StringUtil.isEmpty(target.getPageUrl())) target.setName(url);
        
        cancel();
        
        openPage(target,url,fresh,null);
    }
    
    /** Starts loading the current page when nothing has been started yet. */
    public void startLoad()
    {
        if(page!=null && !StringUtil.isEmpty(page.getPageUrl())) request(page.getPageUrl(),null,page,null,false,false);
    }
    
    public void onPageLoaded(BrowserPage loaded,byte[] raw)
    {
        lastLoaded=loaded.getPageUrl();
        
        // A page with a card gives this browser its card; pages without one keep it.
        if(loaded.getTopCard()!=null) card=loaded.getTopCard();
        
        if(raw!=null && cacheData!=null && loaded.isCacheable()) RecordCache.store(cacheData,raw);
    }
    
    /** Posts the page's form (page.submitForm writes the body) and shows the reply as a new page. */
    public void submitForm(final BrowserPage form)
    {
        final String target=form.resolveUrl(form.targetUrl);
        
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        
        try
        {
            form.submitForm(out);
        }
        catch(Exception e)
        {
            MORANGE.log("HR.F: "+e);
            
            return;
        }
        
        final BrowserPage result=newPage(target);
        
        show(result);
        
        started=true;
        
        final byte[] data=out.toByteArray();
        
        new Thread()
        {
            public void run()
            {
                load(target,result,true,data);
                
                result.repaintPage();
            }
        }.start();
    }
    
    public boolean handleLink(BrowserPage from,OpenUrlRequest request,boolean push)
    {
        String link=from.resolveUrl(request.url);
        
        if(StringUtil.isEmpty(link)) return false;
        
        if(request.mode==2)
        {
            MORANGE._platformRequest(address(host,link));
            
            return true;
        }
        
        if(!StringUtil.startsWith(link,"moapp:") && BaseScreen.openLink(link)) return true;
        
        if(request.mode==1)
        {
            from.setName(link);
            
            request(link,null,from,null,true,false);
        }
        else
        {
            BrowserPage target=newPage(link);
            
            if(push) show(target); else pushPage(target);
            
            openPage(target,link,true,null);
        }
        
        return true;
    }
    
    public void open(BrowserPage from,OpenUrlRequest request,boolean push)
    {
        handleLink(from,request,push);
    }
    
    /** The "moapp:" handler: opens the address as a new page, in the browser on screen if there is one. */
    public boolean openUrl(String link)
    {
        SmartCanvas current=SmartCanvas.manager.current;
        
        HttpRequest browser=current instanceof BrowserPage?((BrowserPage)current).controller:this;
        
        BrowserPage target=browser.newPage(link);
        
        browser.show(target);
        
        browser.openPage(target,link,true,null);
        
        return true;
    }
    
    public void attachPage(BrowserPage page)
    {
        this.page=page;
        
        if(page!=null && page.getTopCard()!=null) card=page.getTopCard();
    }
    
    public void pushPage(BrowserPage page)
    {
        pages.removeElement(page);
        pages.addElement(page);
        
        attachPage(page);
    }
    
    /** Shows page as the current page of this browser. */
    public void setCurrent(BrowserPage page)
    {
        pushPage(page);
        
        page.show();
    }
    
    public void clearStack()
    {
        pages.removeAllElements();
    }
    
    /** Leaves the current page for the one before it; reload asks that one again. */
    public void goBack(boolean reload)
    {
        if(pages.isEmpty()) return;
        
        BrowserPage left=(BrowserPage)pages.lastElement();
        
        pages.removeElement(left);
        
        attachPage(pages.isEmpty()?null:(BrowserPage)pages.lastElement());
        
        left.goBack();
        
        if(reload && page!=null) page.requestPage(false,false);
    }
    
    /** Closes the current page; all closes every page of this browser. */
    public void closeTop(boolean all)
    {
        do goBack(false); while(all && !pages.isEmpty());
    }
    
    public static void goHome()
    {
        MORANGE.midlet.goHome();
    }
}
