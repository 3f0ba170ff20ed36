/*
 * Runs a fixed list of script interpreters in order, all begun at construction. Each runNext
 * resumes the current one and returns until it is done. After the last one finishes, all are
 * released and the shared SequenceManager is stopped.
 */
package rpg.extend.script;

final class ActionQueue{
	ScriptInterpreter[] items;
	int index=0, previous;
	boolean rewindPending=false;

	public ActionQueue(ByteReader[] chunks, CanvasBase api){
		this.items = new ScriptInterpreter[chunks.length];
		for(int i=0; i<this.items.length; ++i){
			this.items[i] = new ScriptInterpreter(chunks[i], api);
			this.items[i].begin(false);
		}
	}

	public final void runNext(){
		try{
		for(; this.index<this.items.length; ++this.index){
			ScriptInterpreter current = this.items[this.index];
			current.resume();
			if(!current.isDone()) return;
			// Set by SequenceManager.rewindTo; the interpreter that was current at the jump is
			// restarted once the step that ran the jump finishes.
			if(this.rewindPending){
				this.items[this.previous].begin(false);
				this.rewindPending=false;
			}
		}
		for(int i=0; i<this.items.length; ++i){
			this.items[i].release();
			this.items[i] = null;
		}
		this.items = null;
		SequenceManager.getInstance().stop();
		}catch(Exception ex){ex.printStackTrace();}
	}
}
