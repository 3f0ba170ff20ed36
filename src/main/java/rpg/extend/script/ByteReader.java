/*
 * Reads big-endian ints and length-prefixed UTF strings from one script chunk through a cursor.
 * Byte 0 of the chunk is kept as the header, and reading starts at position 1, which rewind
 * returns to. A chunk comes either from a stream with an int length prefix (read) or from a packed
 * table (loadChunk).
 */
package rpg.extend.script;

import java.io.DataInputStream;
import java.io.IOException;

import app.resource.ResourceReader;

public final class ByteReader{
	private byte[] data;
	private int header, position;

	public final boolean loadChunk(byte[] bs, int index){
		this.data = null;
		int start = 0, length = 0;
		int pos = 0;
		// The table holds a 4-byte count and then one 4-byte offset per child; offsets count from
		// the end of that table, and a chunk's length is the next offset minus its own. E.g. count
		// 3 and offsets 0, 10, 25 give index 1 a start at byte 16+10=26 and a length of 15.
		int childCount = ResourceReader.readIntBigEndian(bs, 0, 4);
		pos += 4;
		for(int i=0; i<childCount; i++){
			if(i==index) start=ResourceReader.readIntBigEndian(bs, pos, 4);
			else if(i==(index+1)) length=ResourceReader.readIntBigEndian(bs, pos, 4)-start;
			pos += 4;
		}
		byte[] chunk = new byte[length];
		System.arraycopy(bs, pos+start, chunk, 0, chunk.length);
		this.data = chunk;
		this.header = this.data[0];
		this.position = 1;
		return true;
	}

	public static ByteReader read(DataInputStream in){
		ByteReader reader = new ByteReader();
		try{
			int len = in.readInt();
			reader.data = new byte[len];
			// All len bytes are read, over several reads if need be; a stream that ends first gives null.
			in.readFully(reader.data);
			reader.header = reader.data[0];
			reader.position=1;
		}catch(IOException ex){return null;}
		return reader;
	}

	public final void rewind(){
		this.position = 1;
	}

	public final int getPosition(){return this.position;}
	public final void setPosition(int pos){this.position = pos;}

	public final boolean isAtEnd(){
		if(this.position>=this.data.length) return true;
		return false;
	}

	public final int readBytes(int narg){
		int n = narg;
		int val = ResourceReader.readIntBigEndian(this.data, this.position, narg);
		// The value is read before the advance is clamped, so position stops at data.length and
		// isAtEnd turns true.
		if(this.position+n>=this.data.length)
			n = this.data.length-this.position;
		this.position+=n;
		return val;
	}

	public final String readString(){
		// The skip covers the 2-byte length prefix and the text it counts, so a prefix of 5
		// advances position by 7.
		int strLen = 2+ResourceReader.readIntBigEndian(this.data, this.position, 2);
		String str = ResourceReader.readUtfAt(this.data, this.position);
		this.position+=strLen;
		return str;
	}

	public final int getHeader(){return this.header;}

}
