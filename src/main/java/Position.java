/**
 * Holds a pile and card index, both -1 until setPosition assigns them.
 */
final class Position {
	public int pile, index;
		
	//constructor
	public Position() { index = -1; pile = -1; }
	
	//set both positions
	public final void setPosition(int pile, int index) {
		this.pile = pile;
		this.index = index;
	}

}
