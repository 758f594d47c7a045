/*
 * Console progress line for a download. It prints a label padded to 70 columns, followed by a
 * 9-column amount in MB or kB, and rewrites that amount in place with backspaces as work arrives.
 * A later setLabel backspaces over the previous 79 columns to redraw the line, and done ends the
 * line.
 */
package hcss.installer;

import hcss.common.ProgressMonitor;

public class CmdLineDownloadProgressMonitor implements ProgressMonitor {

	private static char DEL='\b';

	public static enum Unit {
		MB("MB",1024*1024),
		KB("kB",1024),
		; 
		public final String suffix;
		public final int denominator;
		
		private Unit(String suffix, int denominator) {
			this.suffix = suffix;
			this.denominator = denominator;
		}
	}
	
	
	private String _text;
	private Unit _unit;
	private long _work;
	private boolean _isInit;

	public CmdLineDownloadProgressMonitor(String name,Unit unit) {
		_work=0;
		_unit=unit;
		_isInit=false;
		setLabel(name);
	}

	@Override
	public void done() {
		System.out.println();
	}

	@Override
    public ProgressMonitor newChild(String label, long work, long totalWork) {
		return this;
	}

	@Override
	public void worked(long alreadyWorked) {
		if(alreadyWorked<=0) return;

		// Redraws only when the whole-unit count changes. In MB units, going from 800 kB to 1300
		// kB prints 1MB, but going on to 1800 kB prints nothing.
		long oldScreenWork=_work/_unit.denominator;
		_work+=alreadyWorked;
		long newScreenWork=_work/_unit.denominator;
		if(oldScreenWork==newScreenWork) return;

		// Nine backspaces erase the "%7d%2s" field, which is 9 characters while the amount fits in
		// 7 digits.
		for(int i = 0 ; i<9;++i) System.out.print(DEL);
		System.out.printf("%7d%2s",newScreenWork,_unit.suffix);
	}

	@Override
	public void setLabel(String label) {
		if(_isInit) for(int i = 0 ; i<79;++i) System.out.print(DEL);
		_isInit=true;

		// shorten long labels to their start and end
		if(label.length()>65)label=label.substring(0, 31)+"..." +label.substring(label.length()-31);

		// A shortened label is 31 + 3 + 31 = 65 characters. Adding " ... " keeps the text within
		// the 70-column field, so the line is 79 characters, which is the count that setLabel
		// backspaces over.
		_text=label+" ... ";
		System.out.printf("%-70s%7d%2s",_text,_work/_unit.denominator,_unit.suffix);
	}

	@Override
	public void setTotalWork(long totalWork) {

	}
}
