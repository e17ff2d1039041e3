package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches pages, images and text over HttpConnection. An address "scheme:rest" (moapp:, momatrix:,
 * req:, matrix:, mochat: ...) maps onto the JAD's BSU address as BSU + scheme + "/" + rest, and
 * "moapp:" in front of any address is dropped; with a host set, a path goes to http://host/path.
 * Without a page of its own on screen it loads into its page, e.g. to fill the caches.
 */
public class HttpClient
{
    public static final int DEFAULT_TIMEOUT=30000;
    
    public int timeout=DEFAULT_TIMEOUT;
    
    public String host;
    
    public BrowserPage page;
    
    public boolean pageOnly;
    
    public ResponseListener listener;
    
    public volatile boolean busy;
    
    private HttpConnection connection;
    
    public HttpClient()
    {
        page=new BrowserPage(new HttpRequest());
    }
    
    HttpClient(BrowserPage page)
    {
        this.page=page;
    }
    
    public static String address(String host,String url)
    {
        if(url==null) url="";
        
        while(StringUtil.startsWith(url,"moapp:")) url=url.substring(6);
        
        if(StringUtil.startsWith(url,"http://") || StringUtil.startsWith(url,"https://")) return url;
        
        String base;
        
        if(!StringUtil.isEmpty(host))
        {
            base=host.indexOf("://")>0?host:"http://"+host;
        }
        else
        {
            base=StringUtil.nonNull(MORANGE.midlet.BROWSER_SERVICE_URL);
        }
        
        if(!base.endsWith("/")) base+="/";
        
        if(url.startsWith("/")) return base+url.substring(1);
        
        int colon=url.indexOf(':');
        int end=url.indexOf('/');
        int query=url.indexOf('?');
        
        if(query>=0 && (end<0 || query<end)) end=query;
        
        if(colon>0 && (end<0 || colon<end)) return base+url.substring(0,colon)+"/"+url.substring(colon+1);
        
        return base+url;
    }
    
    /** Sends body (POST) or nothing (GET) and returns the reply; anything but 200 throws. */
    public byte[] fetch(String url,byte[] body) throws IOException
    {
        HttpConnection c=(HttpConnection)Connector.open(address(host,url),Connector.READ_WRITE,true);
        
        connection=c;
        
        try
        {
            if(body!=null)
            {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type","application/octet-stream");
                
                OutputStream out=c.openOutputStream();
                out.write(body);
                out.close();
            }
            
            if(c.getResponseCode()!=HttpConnection.HTTP_OK) throw new IOException("HTTP "+c.getResponseCode());
            
            InputStream in=c.openInputStream();
            ByteArrayOutputStream reply=new ByteArrayOutputStream();
            byte[] buffer=new byte[1024];
            
            for(int n;(n=in.read(buffer))>0;) reply.write(buffer,0,n);
            
            in.close();
            
            return reply.toByteArray();
        }
        finally
        {
            connection=null;
            
            c.close();
        }
    }
    
    /** Drops the connection in progress, if any. */
    public void cancel()
    {
        HttpConnection c=connection;
        
        busy=false;
        
        if(c!=null) try{c.close();}catch(IOException e){}
    }
    
    public void setResponseListener(ResponseListener listener)
    {
        this.listener=listener;
    }
    
    public void setTimeout(int timeout)
    {
        this.timeout=timeout;
    }
    
    public void attachPage(BrowserPage page)
    {
        this.page=page;
    }
    
    public final void attach(BrowserPage page)
    {
        attachPage(page);
    }
    
    /** Runs a request on its own thread; its reply goes to its script runner or its listener. */
    public void enqueue(final HttpRequest request)
    {
        new Thread(request).start();
    }
    
    /**
     * Loads url into target on a new thread: from the record store when fresh is false and it is
     * there, else from the network, falling back to the record store. The listener gets the page,
     * or null when nothing could be loaded.
     */
    public void request(final String url,final String title,final BrowserPage target,final Object owner,final boolean fresh,final boolean prefetch)
    {
        new Thread()
        {
            public void run()
            {
                load(url,target,fresh,null);
            }
        }.start();
    }
    
    final boolean load(String url,BrowserPage target,boolean fresh,byte[] body)
    {
        ResponseListener l=listener;
        
        if(l!=null) l.onStart();
        
        byte[] data=null;
        
        busy=true;
        
        // Loading a cacheable page drops its record (BrowserPage.clearPage), so the page is stored
        // again under this key, also when it came from the record store.
        target.controller.cacheData=url;
        
        try
        {
            if(fresh || body!=null || !RecordCache.contains(url)) data=fetch(url,body);
        }
        catch(Throwable e)
        {
            MORANGE.log("HC.L: "+url+" "+e);
        }
        
        if(data==null && body==null && busy) data=RecordCache.load(url);
        
        boolean loaded=data!=null && busy;
        
        busy=false;
        
        if(loaded)
        {
            try
            {
                target.loadBytes(data,!pageOnly);
                
                if(!pageOnly) loadImages(target);
            }
            catch(Throwable e)
            {
                MORANGE.log("HC.P: "+url+" "+e);
                
                loaded=false;
            }
        }
        
        if(l!=null) l.onResponse(this,loaded?target:null,loaded?data:null);
        
        return loaded;
    }
    
    /** Loads the page's images on a new thread, then fires its images-loaded hook. */
    public void start(final BrowserPage target)
    {
        new Thread()
        {
            public void run()
            {
                loadImages(target);
            }
        }.start();
    }
    
    /**
     * Applies what the caches hold, fetches the rest (asking for the item's size as w and h; each
     * reply is a 4-byte header and the image, kept in DataCache and the record store), applies again
     * and fires the images-loaded hook.
     */
    public void loadImages(BrowserPage target)
    {
        if(!target.loadCachedImages())
        {
            Vector requests=new Vector();
            
            target.collectImageRequests(requests,new Vector());
            
            for(int i=0;i<requests.size();i++)
            {
                ImageRequest request=(ImageRequest)requests.elementAt(i);
                
                try
                {
                    String sized=request.width>0 && request.height>0?(request.url.indexOf('?')<0?"?":"&")+"w="+request.width+"&h="+request.height:"";
                    
                    byte[] data=fetch(request.url+sized,null);
                    
                    if(BrowserPage.loadObjectData(request.url,data,true)!=null) RecordCache.markUsed(StringUtil.toCacheKey(request.url),RecordCache.store(request.url,data));
                }
                catch(Throwable e)
                {
                    MORANGE.log("HC.I: "+request.url+" "+e);
                }
            }
            
            if(!requests.isEmpty()) target.loadCachedImages();
        }
        
        target.imagesLoaded();
    }
    
    /** Fetches an image (resolved against baseUrl) and hands it to handler as ("0", bytes), or ("1", null) on failure. */
    public void savePhoto(final String baseUrl,final String url,final int callbackId,final MessageHandler handler)
    {
        new Thread()
        {
            public void run()
            {
                page.setBaseUrl(baseUrl);
                
                String resolved=page.resolveUrl(url);
                
                byte[] data=null;
                
                try
                {
                    data=fetch(resolved,null);
                }
                catch(Throwable e)
                {
                    MORANGE.log("HC.S: "+resolved+" "+e);
                }
                
                handler.handle(data==null?"1":"0",data);
            }
        }.start();
    }
}
