/*
 * Progress monitor that prints each event as a name=value line, scaling work amounts down by 1000
 * with integer division. newChild returns this same object, so all work adds to one running total.
 */
package hcss.installer;

import hcss.common.ProgressMonitor;

import java.io.PrintStream;

/**
 * Writes key=value lines to the given stream, with amounts divided by SCALE.
 */
public class  ClientProgressMonitor implements ProgressMonitor {

	private long _alreadyWorked;

	private static long SCALE=1000;

	private PrintStream _out;

	public ClientProgressMonitor(PrintStream out) {
		_out=out;
	}

	@Override
	public void done() {
		report("done",_alreadyWorked/SCALE);
	}

	@Override
    public ProgressMonitor newChild(String label, long work, long totalWork) {
		return this;
	}

	private void report(String name, Object value) {
		_out.println(name+"="+value);
	}

	@Override
	public void worked(long alreadyWorked) {
		if(alreadyWorked<=0) return;
		_alreadyWorked+=alreadyWorked;
		// Prints this call's amount, not the running total. A value of 1500 prints worked=1, and
		// 999 prints worked=0 but is still added to the total.
		report("worked",alreadyWorked/SCALE);
	}

	@Override
	public void setLabel(String label) {
		report("label",label);
	}

	@Override
	public void setTotalWork(long totalWork) {
		// Adds the work already done: with 2000 done, setTotalWork(5000) prints totalWork=7.
		report("totalWork",(totalWork+_alreadyWorked)/SCALE);
	}
}
