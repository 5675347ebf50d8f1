package com.ibm.rtc.polled;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances of this class keep track of joins to
 * the RealTimeCollaborationSession and inject a delay
 * into updates when the join rate gets too high.
 *
 */
public class RtcUpdateGovenor implements Serializable
{
	private static final long serialVersionUID = -1885608466579479364L;
	
	//The change delta per sampling period 
	
	private int DEFAULT_THRESHOLD = 30;
	
	//The timer period governs how often this thing samples.
	private int DEFAULT_TIMER_INTERVAL = 30000;
	private int DEFAULT_DELAY = 5000;
	private int MINIMUM_COUNT = 100;
	
	
	//The current delay value for the time period
	private int delay = 0;
	
	
	//Counters for the number of requests coming in
	private AtomicInteger joinCount = new AtomicInteger(0);
	private AtomicInteger leaveCount = new AtomicInteger(0);
	
	
	/*Timer and task stuff*/
	//The ACTUAL timer.
	static private Timer timer = new Timer();
	
	//The current timer task 
	private transient TimerCallback task = null; 

	

	/*Configuration parameters*/
	//The threshold of joins per sampling period at which point
	//the delay will be injected
	private int updateThreshold = DEFAULT_THRESHOLD;
	//How long the timer waits before checking again, in milliseconds
	private int timerPeriod = DEFAULT_TIMER_INTERVAL;
	//Maximum size of the delay
	private int maxDelay = DEFAULT_DELAY;
	//Minumum number of people before we kick in
	private int minUserCount = MINIMUM_COUNT;
	
	private ReentrantLock lock = new ReentrantLock();
	
	private long lastJoinSampleTime = System.currentTimeMillis();
	private AtomicInteger lastJoinCount = new AtomicInteger(0);
		
	static final Logger logger = Logger.getLogger(RtcUpdateGovenor.class.getName());
	

	private boolean delayEnabled = false;
	
	public RtcUpdateGovenor()
	{
		this.updateThreshold = this.DEFAULT_THRESHOLD;
		this.timerPeriod=this.DEFAULT_TIMER_INTERVAL;
		this.maxDelay = this.DEFAULT_DELAY;
		this.minUserCount = this.MINIMUM_COUNT;
		
		
	}
	
	public RtcUpdateGovenor(int updateThreshold, int timerPeriod, int maxDelay, int minUserCount)
	{
		this.updateThreshold = updateThreshold;
		this.timerPeriod = timerPeriod;
		this.maxDelay = maxDelay;
		this.minUserCount = minUserCount;
	}
	
	
	//This does nothing for now because there is no setup that can not be done in the constructor.
	public void init()
	{
		
	}
	
	public void destroy()
	{
		if(this.task!=null)
		{
			this.task.cancel();
		}
	}
	
	//The task is not serialized; a delay that is on gets a new one, or it would never end.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if(this.delayEnabled)
		{
			this.task = new TimerCallback();
			timer.schedule(this.task, this.timerPeriod);
		}
	}
	
	/**
	 * Count a join and enable the delay when the join rate exceeds the threshold.
	 */
	public void incrementJoin()
	{
		if((this.joinCount.get()-this.leaveCount.get())>this.minUserCount)
		{
			//Get the current time in milliseconds
			long currentTime = System.currentTimeMillis();
			//Get the difference between the last sample and this one
			long difference = (currentTime-this.lastJoinSampleTime); 
	
			//If we have more joins since the last sample than the threshold specifies
			if((this.joinCount.get()-this.lastJoinCount.get())>updateThreshold)
			{
				// Resets the sample baseline so the next trigger needs another threshold's worth
				// of joins.
				this.lastJoinCount.set(this.joinCount.get());
				try
				{
					this.lock.lock();
					
					if(!this.delayEnabled)
					{
						this.delay = this.maxDelay;
						this.delayEnabled=true;
						this.lastJoinSampleTime = currentTime;
						if(logger.isLoggable(Level.FINE))
							logger.fine("RTCGov: enabling delay jcount["+this.joinCount.get()+"] leaveCount["+this.leaveCount.get()+"] elapsed ["+difference+"] time["+this.lastJoinSampleTime+"]");
					}
					
					// Replacing any pending task means that, while joins keep coming, only one
					// check stays scheduled.
					if(this.task!=null)
					{
						this.task.cancel();
					}
	
					this.task = new TimerCallback();
					timer.schedule(this.task, this.timerPeriod);
				}
				finally
				{
					this.lock.unlock();
				}
				
			}
		}
		this.joinCount.getAndIncrement(); 
		
	}
	public void incrementLeave()
	{
		this.leaveCount.getAndIncrement();
	}
	
	
	public int calculateDelay()
	{
		return this.delay;
	}
	
	public int getUpdateThreshold() {
		return updateThreshold;
	}


	public void setUpdateThreshold(int updateThreshold) {
		this.updateThreshold = updateThreshold;
	}


	public int getTimerPeriod() {
		return timerPeriod;
	}


	public void setTimerPeriod(int timerPeriod) {
		this.timerPeriod = timerPeriod;
	}


	public int getMaxDelay() {
		return maxDelay;
	}


	public void setMaxDelay(int maxDelay) {
		this.maxDelay = maxDelay;
	}


	public int getMinUserCount() {
		return minUserCount;
	}


	public void setMinUserCount(int minUserCount) {
		this.minUserCount = minUserCount;
	}


	/**
	 * The function body to the timer, aka the component that does the actual work.
	 *
	 */
	private class TimerCallback extends TimerTask
	{
		
		public void disableDelay()
		{
			try
			{
				
				lock.lock();
				delay = 0;
				delayEnabled = false;
				task = null;
				
			}
			finally
			{
				lock.unlock();
			}
			
			if(logger.isLoggable(Level.FINE))
			{
				long currentTime = System.currentTimeMillis();
				logger.fine("RTCGov: disabling delay jcount["+joinCount.get()+"] leaveCount["+leaveCount.get()+"] elapsed ["+(currentTime-lastJoinSampleTime)+"] time["+lastJoinSampleTime+"]");
			}
			
		}
		/**
		 * The run check compares elapsed time with updateThreshold*1000, reading the threshold as
		 * seconds: with the default 30, the delay ends once 30 s have passed since it was enabled.
		 */
		public void run(){
			try {
				long currentTime = System.currentTimeMillis();
				
				//If the last sample was taken more than updateThreshold seconds ago
				if((currentTime-lastJoinSampleTime) > (updateThreshold*1000))
				{
					//We're done, disable the delay again.
					disableDelay();
				}
				else
				{
					try
					{
						lock.lock();
						if(delayEnabled)
						{
							// Reschedules only while the delay is still on, so a task left over
							// after disableDelay stops the chain.
							task = new TimerCallback();
							timer.schedule(task, timerPeriod);
						}
						
					}
					finally
					{
						lock.unlock();
					}
					if(logger.isLoggable(Level.FINE))
						logger.fine("RTCGov: rescheduling task jcount["+joinCount.get()+"] leaveCount["+leaveCount.get()+"] elapsed ["+(currentTime-lastJoinSampleTime)+"] time["+lastJoinSampleTime+"]");
				}
			}
			//On failure fall back to no delay.
			catch(Throwable t)
			{
				logger.log(Level.WARNING,"Caught exception in Update Govenor",t);
				disableDelay();
			}
		}
	}	
}
