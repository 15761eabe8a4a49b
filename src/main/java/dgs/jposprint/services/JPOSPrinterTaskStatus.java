package dgs.jposprint.services;

/**
 * Constants are declared in lifecycle order.
 */
public enum JPOSPrinterTaskStatus {

	NEW,			//First status of a newly created task

	QUEUED,			//After the print task has been queued
	PRINTING,		//After the print task has been dequeued
	CLOSED;			//Final status meaning no further information plans on being sent on this task

}
