package LorbeVel;

import java.util.ArrayList;

class EventQueueWorker implements Runnable
{
	private Driver2 owner;
	private ArrayList<EventRecord> eventQueue = null;
	public boolean stopped = false;

	public EventQueueWorker(Driver2 driver, ArrayList<EventRecord> queue)
	{
		this.owner = driver;
		this.eventQueue = queue;
	}

	@Override
    public void run()
	{
		int emptyQueueCount = 0;

		// The worker exits after 20 empty polls in a row, roughly 2 seconds with no events.
		while ((!stopped) && (emptyQueueCount < 20))
		{
			EventRecord record = null;

			// While there is no handler or feature 55 is off, the worker sleeps 500 ms per round;
			// these rounds do not count toward the idle limit.
			if (((owner.getHandler()) != null) && (FeatureFlags.isEnabled(55)))
			{
				synchronized (eventQueue)
				{
					if (eventQueue.size() > 0)
					{
						record = eventQueue.get(0);
						eventQueue.remove(0);
					}
					else
					{
						emptyQueueCount++;

						ThreadUtil.waitOn(eventQueue, 100);

						if (eventQueue.size() > 0)
						{
							record = eventQueue.get(0);
							eventQueue.remove(0);
						}
					}

					ThreadUtil.notifyWaiters(eventQueue);
				}

				if (record == null)
					continue;

				emptyQueueCount = 0;

				dispatchEvent(record);
			}
			else
			{
				try
				{
					Thread.sleep(500);
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
					break;
				}

			}
		}
	}

	public void dispatchEvent(EventRecord record)
	{

		try
		{
			owner.execute(null, null, null, record.target, 8).invoke(record.eventName, (record.firstItem == null) ? null : new FeedItemWrapper(record.firstItem), record.plainValue, (record.secondItem == null) ? null : new FeedItemWrapper(record.secondItem), (record.thirdItem == null) ? null : new FeedItemWrapper(record.thirdItem));
		}
		catch (Throwable ex)
		{
			// Errors are not re-queued when no error event is configured, or when the failing
			// event is the error event itself, which prevents an endless loop.
			if ((StringUtils.isBlank(Driver2.proxyCredentials)) || (record.eventName.toLowerCase().equals(Driver2.proxyCredentials.toLowerCase())))
				return;

			AttributeItem errElement = new AttributeItem();
			errElement.putAttribute("message", "Exception caused when trying to execute the event " + record.eventName + ".\n" + CodedException.messageOf(ex));
			errElement.putAttribute("script", record.eventName);
			errElement.putAttribute("type", "error");
			errElement.putAttribute("timestamp", ApiLogger.currentTimestamp());

			// The failure is queued as a new event named after proxyCredentials, carrying the
			// error element.
			EventRecord newRecord = new EventRecord(Driver2.proxyCredentials, errElement, null, null, null);

			synchronized (eventQueue)
			{
				eventQueue.add(newRecord);

				ThreadUtil.notifyWaiters(eventQueue);
			}
		}
	}
}
