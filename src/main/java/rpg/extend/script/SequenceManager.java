/*
 * Holds at most one running ActionQueue in a lazily created singleton. start refuses to replace a
 * queue that is still present, and advance drives it one step per call. The queue clears itself
 * through stop when its last interpreter finishes. rewindTo moves the queue's cursor so that
 * runNext replays from a given index.
 */
package rpg.extend.script;

public final class SequenceManager{
	private static SequenceManager instance;

	private ActionQueue queue;

	private SequenceManager(){}

	public final static SequenceManager getInstance(){
		if(SequenceManager.instance==null)
			SequenceManager.instance=new SequenceManager();
		return SequenceManager.instance;
	}

	public final boolean start(ByteReader[] chunks, CanvasBase api){
		// A queue that is still present is kept, and false tells the caller that nothing started.
		if(this.queue==null){
			this.queue = new ActionQueue(chunks, api);
			return true;
		}
		return false;
	}

	public final void stop(){
		this.queue = null;
	}

	public final void release(){
		this.queue = null;
	}

	public final void updateAll(CanvasBase api){
		if(this.queue!=null){
			ActionQueue q = this.queue;
			for(int i=0; i<q.items.length; ++i){
				// Each slot is checked for null because runNext nulls slots while releasing them.
				if(q.items[i]!=null)
					q.items[i].setGameApi(api);
			}
		}
	}

	public final boolean isRunning(){return (this.queue!=null);}

	public final void advance(){
		if(this.queue!=null) this.queue.runNext();
	}

	public final void rewindTo(int index){
		ActionQueue q = this.queue;
		q.rewindPending=true;
		q.previous=q.index;
		// This is index-1 because runNext's loop increments index after the current interpreter
		// finishes. E.g. rewindTo(2) from index 4 makes the next item run 2.
		q.index=index-1;
		ScriptInterpreter[] its = q.items;
		// Finished interpreters from index onward are begun again so that the replay runs them;
		// ones still running keep their state.
		for (int i = index; i < its.length; ++i){
			if(its[i].isDone())
				its[i].begin(false);
		}
	}
}
