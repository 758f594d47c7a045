/*
 * Console progress monitor that prints a label padded to 75 columns followed by a 4-character
 * percentage. The percentage is redrawn in place with four backspaces whenever the whole
 * percentage rises. setTotalWork resets work and percentage, each setLabel starts a new line, and
 * done prints 100% and ends the line.
 */
package hcss.installer;

import hcss.common.ProgressMonitor;

public class CmdLinePercentProgressMonitor implements ProgressMonitor {

	private static char DEL='\b';

	private static final String LABEL="Progress";

	private  String _label=LABEL;
	private  long _work;
	private  long _workTotal;
	private  long _percentDone;

	public CmdLinePercentProgressMonitor(String defaultMessage) {
		setTotalWork(100);
	}

	@Override
	public void done() {
		_work=_workTotal;
		_percentDone=100;

		backspace(4);
		printWork();
		System.out.println();
	}

	@Override
    public ProgressMonitor newChild(String label, long work, long totalWork) {
		return this;
	}

	@Override
	public void worked(long alreadyWorked) {
		if(alreadyWorked<=0) return;
		_work+=alreadyWorked;

		// Integer arithmetic: with a total of 200 and 3 units done, 300 / 200 gives 1.
		long percent=100*_work/_workTotal;

		// Redraws only when the whole percentage has risen by at least one.
		if(percent-_percentDone<1) return;

		_percentDone=percent;
		backspace(4);
		printWork();
	}

	@Override
	public void setLabel(String label) {
		System.out.println();

		if(label==null) label=LABEL;
		// A label longer than 74 characters becomes its first 20 characters, "..." and its last 51
		// characters, 74 in all, fitting the %-74s field.
		if(label.length()>80-6) label = label.substring(0, 20) + "..."+label.substring(label.length()-(80-3-26));

		_label=label;
		printLabel();
		printWork();
	}

	@Override
	public void setTotalWork(long totalWork) {
		_workTotal=totalWork;
		_work=0;
		_percentDone=0;
	}

	private void printLabel() {
		System.out.printf("%-74s ",_label);
	}

	private void printWork() {
		System.out.printf("%3d%%",_percentDone);
	}

	private void backspace(int n){
		for(int i = 0 ; i<n; ++i) System.out.print(DEL);
	}
}
