final class TableLayout { 
	public int count;
	public PileLayout[] sprites;
	
	//constructor
	public TableLayout(int board) { 
		count=board; 
		sprites=new PileLayout[count]; 
		// Clears every entry to null; callers fill sprites before any getter or layout reads them,
		// since they dereference without a check.
		if(sprites!=null) { for(int i=0;i<count;i++) { sprites[i]=null; } }
	}
	
	
	//------------------------
	//helper functions
	//------------------------
	public final int getX(int i) { PileLayout v; return (v=sprites[i]).x; }
	public final int getY(int i) { PileLayout v; return (v=sprites[i]).y; }
	
	

	//scale the relative sprite positions to screen coordinates and place their labels
	public final void layout(int maxWidth, int maxHeight, int topMargin,int sideMargin, int leftMargin,int topPad,int fx,int fy,int ex,int ey,int ox,int oy) {
		int baseRoot=(maxWidth-topPad-ex);
		// When any enabled sprite has its label placed below, the bottom row is raised by ox+3 to
		// make room for it.
		for(int i=0;i<count;i++) if(sprites[i].enabled && sprites[i].maxWidth==1) { baseRoot-=(ox+3); break; }
		//resolve draw sprites
		for(int i=0;i<count;i++) {
			// 732805820 puts the sprite left of the screen, one card width plus maxHeight past the
			// edge.
			if(sprites[i].x==732805820) sprites[i].x=-(fx+maxHeight);
			else {
				sprites[i].x=(sprites[i].x*(fx+fy)+(1<<13))>>14;
				sprites[i].x+=sprites[i].col*(3+sideMargin);
			}
			
			// 732805819 places the sprite on the bottom row and 732805821 places it below the
			// maximum height; any other y is scaled like x.
			if(sprites[i].y==732805819) sprites[i].y=baseRoot;
			else if(sprites[i].y==732805821) sprites[i].y=maxWidth+topMargin+topPad;
			else {
				sprites[i].y=(sprites[i].y*(topPad+ex)+(1<<13))>>14;
				sprites[i].y+=sprites[i].line*(3+leftMargin);
			}
			if(sprites[i].enabled) {
				// Label offsets use the same 14-bit fixed-point scaling, with alignment choosing
				// horizontal alignment and maxWidth choosing vertical alignment.
				sprites[i].offsetX=sprites[i].x+(((sprites[i].spacing)*(fx+fy)+(1<<13))>>14);
				switch(sprites[i].alignment) {
					case -1: sprites[i].offsetX-=1+oy; break; //left
					case 1:  sprites[i].offsetX+=2+fx+((oy-ey)>>1); break; //right
					default: sprites[i].offsetX+=(fx-ey)>>1; break; //center 
				}
				sprites[i].offsetY=sprites[i].y+(((sprites[i].padY)*(topPad+ex)+(1<<13))>>14);
				switch(sprites[i].maxWidth) {
					case -1: sprites[i].offsetY-=1+oy; break;
					case 1:  sprites[i].offsetY+=topPad+((oy-ox)>>1)+1; break;
					default: sprites[i].offsetY+=(topPad-ox)>>1;
				}
			}
		}
	}

}
