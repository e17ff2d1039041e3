/*
 * Runs screen actions on a background thread and repeats directional actions while they stay
 * pending. requestAction stores a ticket and wakes the thread, which performs it. If the screen
 * then reports LEFT, RIGHT, UP or DOWN for the pending action, the thread waits up to 400 ms and
 * repeats the action about every 10 ms while running, with no new ticket, and the screen active,
 * not busy and ready. stopRequests ends the repeat.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Canvas;

public final class WorkerThread extends Thread {
 
    private Screen screen;
    private boolean running = false;
    /**
     * pendingAction is the action repeated while held; pendingTicket is a one-shot request taken
     * by run, with 0 meaning none.
     */
    private int pendingAction = 0, pendingTicket = 0;
 
    public WorkerThread(Screen screen){
       this.screen = screen;
       // The thread starts inside the constructor, so screen must be usable before construction
       // returns.
       this.start();
    }
    
    public final synchronized void requestAction(int action){
       running = true;
       pendingAction = action;
       pendingTicket = action;
       notifyAll();
    }

    public final synchronized void stopRequests(){
       running = false;
       pendingAction = 0;
       notifyAll();
    }

    public final void run(){
       while(true){
                    int ticket;
                    synchronized(this){
			try{
				// A ticket requested while the last one ran is taken without waiting.
				if(pendingTicket == 0)
					wait();
			}catch(Exception e){
			}
			ticket = pendingTicket;
			pendingTicket = 0;
                    }

	    	    performTicket(ticket);

                    synchronized(this){
                       int action = screen.actionState(pendingAction);
                    
			//Only long running actions keep the thread polling
			if(action != Canvas.LEFT && action != Canvas.RIGHT 
                        && action != Canvas.UP && action != Canvas.DOWN)
			{
                            continue;
                        }

                        try{
                           // A new request or stopRequests can end this wait early through
                           // notifyAll.
                           wait(400);
                        }catch(Exception e){
                        }
                    }

                    // A new press ends the repeat: its ticket is taken by the loop above.
                    while(running && pendingTicket == 0) {
                        if(!screen.isActive()){
                            // An inactive screen ends the repeat by clearing running and
                            // pendingAction.
                            stopRequests();
                            break;
                        }
                        
                        int currAction = screen.actionState(pendingAction);
                        if(!screen.isBusy()){
                            if(screen.isReady()){
                            	// During animation, LEFT and RIGHT are not repeated.
                            	if(!screen.isAnimating() || (currAction != Canvas.LEFT && currAction != Canvas.RIGHT))
                            	{
					performTicket(pendingAction);
                        	}
			    }
                   	}
                        try{
				WorkerThread.sleep(10);
			}catch(Exception e){
			}
                    }
       }
    }


    /**
     * Errors from the action are logged and swallowed so the loop survives, and afterAction runs
     * either way.
     */
    private void performTicket(int ticket) {
	try	{
		screen.performAction(ticket);
	}catch(Throwable t){
		MORANGE.log("TCKT: " + t + " " + ticket);
	}
                
        screen.afterAction();
    }

}
