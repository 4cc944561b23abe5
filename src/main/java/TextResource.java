/*
 * Loads string tables stored as an int count followed by that many writeUTF entries. The whole
 * table can be read into an array, or a single entry can be fetched by skipping the entries before
 * it. Both readers close the stream when done.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextResource {
	
	private String[] strings;
	
	public TextResource(String filePath) throws IOException {
		this(filePath.getClass().getResourceAsStream(filePath));
	}
	
	private TextResource(InputStream in) throws IOException {
		this.strings = readStrings(in);
	}
	
	public final int size(){
		return strings.length;
	}
	
	/**
	 * Returns null for any index outside the table instead of throwing.
	 */
	public final String get(int index){
		if ((index >= 0) && (index < strings.length)){
			return strings[index];
		}
		return null;
	}
	
	private static String[] readStrings(InputStream in) throws IOException {
		DataInputStream dataIn = (in instanceof DataInputStream)
								? (DataInputStream)in : new DataInputStream(in);
		try {
			String[] strs = new String[dataIn.readInt()];
			for (int i=0; i<strs.length; i++){
				strs[i] = dataIn.readUTF();
			}
			return strs;
		}
		finally {
			if (dataIn != null){
				try{
        			dataIn.close();
        		}
        		catch (IOException ex) {}
			}
		}
	}
	
	/**
	 * Reads only entry index. Each earlier entry is skipped by reading its unsigned-short length
	 * prefix and discarding that many bytes. It returns null when index is negative or not below
	 * the count. Example: index 2 skips two entries and reads the third.
	 */
	public static String readString(InputStream in, int index) throws IOException {
		DataInputStream dataIn = (in instanceof DataInputStream)
								? (DataInputStream)in : new DataInputStream(in);
		try {
			String text = null;
			int index1 = 0, index2 = dataIn.readInt();
			while ((index1 < index2) && (text == null)){
				if (index1 == index){
					text = dataIn.readUTF();
				}
				else {
					dataIn.readFully(new byte[dataIn.readUnsignedShort()]);
				}
				index1++;
			}
			return text;
		}
		finally {
			if (dataIn != null){
				try{
        			dataIn.close();
        		}
        		catch (IOException ex) {}
			}
		}               
	}

}
