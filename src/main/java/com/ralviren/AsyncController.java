/*
 * A RESTEasy resource for testing suspended asynchronous responses. The root path returns a plain
 * string. /timeout200 never writes a reply, so the 30-second suspend timeout decides the outcome.
 * /timeoutStacks hands the reply to a single background thread, which sleeps 40 seconds before
 * writing on alternate requests.
 */
package com.ralviren;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.Suspend;
import org.jboss.resteasy.spi.AsynchronousResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

@Path("/")
@Controller
public class AsyncController
{	
    private static final Logger _logger = LoggerFactory.getLogger(AsyncController.class);

	private static final int SERVLET_TIMEOUT = 30000;
    /**
     * There is one worker thread, so queued tasks run one at a time in submission order, and a
     * sleeping task holds up every later request's task.
     */
    private ExecutorService _executor = Executors.newSingleThreadExecutor();
    private int counter = 0;

    AsyncController()
    {
    	System.out.println("console, in ctor()");
    	_logger.error("logger, in ctor()");
    }
    
    @GET
    public String index()
    {
    	_logger.error("hello from index");
    	return "hello from index";
    }
    
    
    @Path("/timeout200")
    @GET
    public void timeoutGets200(@Suspend(SERVLET_TIMEOUT) final AsynchronousResponse response)
    {
    	//no response is written, so the request waits until the suspend timeout (30000ms) runs out
    	_logger.debug("returning nothing, forcing a timeout");
    }    

    @Path("/timeoutStacks")
    @GET
    public void timeoutStacksMultipleResponses(@Suspend(SERVLET_TIMEOUT) final AsynchronousResponse response) throws InterruptedException 
    {
        Runnable runner = new Runnable() {
            public void run() {
                // every other request sleeps past the suspend timeout before answering
                if (counter++ % 2 == 0) {
                    try {
                        // 30000 + 10000 gives 40000 ms, which is ten seconds past the suspend
                        // timeout.
                        int sleeper = SERVLET_TIMEOUT + 10000;
                        _logger.debug("forcing timeout by sleeping for " + sleeper + "ms");
                        Thread.sleep(sleeper);
                    } catch (InterruptedException e) {}
                }
                
                try {
                    Date date = new Date();
                    _logger.debug("writing response");
                    // Any exception from setting the response is logged at debug level and not
                    // rethrown.
                    response.setResponse(Response.ok("string returned at " + date + "\n").build());
                }catch(Exception e){
                	_logger.debug("failed setting response", e);                	
                }
            }
        };
        // submit returns at once, so the method ends with the response still suspended.
        _executor.submit(runner);
    }
 
}
