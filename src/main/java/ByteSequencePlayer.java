/**
 * Plays a byte array entry by entry into current, moving one step each time the delay set by
 * startWith runs out. Reaching either end wraps around, or, once loopLimit passes are done (0
 * means never), stops on the last entry with finished set.
 */
public final class ByteSequencePlayer {
	
	private byte[] data;
	private int index; 
	private byte[] flags; 
	private int repeatDelay;

	private int delayCounter;
	private int loopCounter;
	private int loopLimit;
	private int stepDirection;
	
	public int current;
	public boolean finished; 
	
	public ByteSequencePlayer() {
		
	}
	
	public ByteSequencePlayer(byte[] data) {
		start(data);
	}
	
	public final void start(byte[] data) {
		startWith(data, 1, 0);
	}

	/**
	 * repeatDelay counts advance calls per step: 1 steps on every call, 3 on every third call.
	 */
	public final void startWith(byte[] data, int repeatDelay, int loopLimit) {
		this.repeatDelay = repeatDelay;
		init(data, null, loopLimit);
	}
	
	private void init(byte[] data, byte[] flags, int loopLimit) {
		this.data = data;
		this.flags = flags;
		this.index = 0;
		this.stepDirection = 1;
		load(loopLimit);
	}
	
	private void load(int loopLimit) {
		// A non-null array must hold at least one entry, since it is indexed here.
		this.current = (this.data != null) ? this.data[this.index] : 0;
		if (this.flags != null) {
			this.repeatDelay = this.flags[this.index];
		}
		this.delayCounter = this.repeatDelay;
		this.loopLimit = loopLimit;
		this.loopCounter = 0;
		this.finished = false;
	}
	
	public final void rewind() {
		this.stepDirection = -1;
		this.index = (this.data.length - 1);
		load(this.loopLimit);
	}
	
	public final void stop() {
		this.finished = true;
	}
	
	public final void advance() {
		if (this.delayCounter > 0) {
			this.delayCounter--;
		}
		if (this.finished || (this.data == null) || (this.delayCounter > 0)) {
			return;
		}
		this.index += this.stepDirection;
		if ((this.index < 0) || (this.index == this.data.length)) {
			this.loopCounter++;
			if ((this.loopCounter >= this.loopLimit) && (this.loopLimit != 0)) {
				this.index -= this.stepDirection;  
				this.finished = true;
			} else {
				// Wraps to the other end: with 4 entries, index 4 becomes 0 going forward and -1
				// becomes 3 going backward.
				this.index -= (this.stepDirection * this.data.length);
			}
		}
		if (this.flags != null) {
			this.repeatDelay = this.flags[this.index];
		}
		this.delayCounter = this.repeatDelay;
		this.current = this.data[this.index];
	}
	
}
