package rpg.extend.script;

public final class RegisterBank{
	// the bank always holds five values; the size argument is not used
	private int[] values = new int[5];

	public RegisterBank(int size){
	}

	public final void setValue(int id, int value){
		// Ids of 5 or more are ignored.
		if(id<5){
			this.values[id] = value;
		}
	}

	public final int getValue(int id){
		// Out-of-range ids read as -1, the same as a stored -1.
		if (id < 0 || id >= 5)
			return -1;
		return this.values[id];
	}
}
