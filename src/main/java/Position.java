/**
 * Fields start at -1 until setPosition is called.
 */
final class Position {
	public int row, column;
		
	//constructor
	public Position() { column = -1; row = -1; }
	
	//set both positions
	public final void setPosition(int row, int column) {
		this.row = row;
		this.column = column;
	}

}
