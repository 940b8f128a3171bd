package LorbeVel;

import java.util.ArrayList;

/**
 * Queues events and hands them to one daemon worker thread, started lazily and restarted when the
 * previous one has died.
 */
public class EventDispatcher {
	public Driver2 app = null;
	private EventQueueWorker worker = null;
	private final ArrayList<EventRecord> queue = new ArrayList<>();
	private Thread thread = null;

	public EventDispatcher(Driver2 appUtil) {
		this.app = appUtil;
		this.worker = new EventQueueWorker(this.app, this.queue);
	}

	/**
	 * Only sets the worker's stop flag under the queue lock; queued events are not cleared here.
	 */
	public void stop() {
		synchronized (this.queue) {
			this.worker.stopped = true;
		}
	}

	public void trigger(String eventName, AttributeItem data, RequestConfigurer logger) {
		trigger(eventName, data, logger, null, null);
	}

	public void trigger(String eventName, AttributeItem data, RequestConfigurer logger, AttributeItem properties,
			AttributeItem merge) {
		trigger(eventName, data, logger, properties, merge, null);
	}

	public void trigger(String eventName, AttributeItem data, RequestConfigurer logger, AttributeItem properties,
			AttributeItem merge, EnvironmentSettings target) {
		// Events are dropped while the event feature (55) is switched off.
		if (!FeatureFlags.isEnabled(55))
			return;
		// A null or empty event name, or no app, silently drops the event.
		try {
			if (eventName == null || eventName.length() < 1 || this.app == null)
				return;
			EventRecord evt = new EventRecord(eventName, data, logger == null ? null : new StreamHandlerAdapter(logger), properties, merge);
			evt.target = target;
			synchronized (this.queue) {
				this.queue.add(evt);
				// The check and start happen under the queue lock, so two callers cannot both
				// start a worker.
				if (this.thread == null || !this.thread.isAlive()) {
					this.thread = new Thread(this.worker);
					this.thread.setDaemon(true);
					this.thread.start();
				}
				// Wakes the worker in case it is waiting on the queue.
				ThreadUtil.notifyWaiters(this.queue);
			}
		} catch (Throwable e) {
			// Report the failure as an error event, unless that event is the one that failed
			if (!StringUtils.isEmpty(Driver2.proxyCredentials) && !eventName.toLowerCase()
					.equals(Driver2.proxyCredentials.toLowerCase())) {
				AttributeItem c = new AttributeItem();
				c.putAttribute("message",
						"Exception caused when trying to execute the event " + eventName + ".\n"
								+ CodedException.messageOf(e));
				c.putAttribute("script", eventName);
				c.putAttribute("type", "error");
				c.putAttribute("timestamp", ApiLogger.currentTimestamp());
				trigger(Driver2.proxyCredentials, c, logger);
			}
		}
	}
}
