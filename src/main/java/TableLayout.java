final class TableLayout { 
	public int count;
	public PileLayout[] sprites;
	
	//constructor
	public TableLayout(int pileCount) { 
		count=pileCount; 
		sprites=new PileLayout[count]; 
		// Clears every entry to null; callers fill sprites before any getter or layout reads them,
		// since they dereference without a check.
		if(sprites!=null) { for(int i=0;i<count;i++) { sprites[i]=null; } }
	}
	
	
	//------------------------
	//helper functions
	//------------------------
	public final int getX(int i) { return sprites[i].x; }
	public final int getY(int i) { return sprites[i].y; }
	
	

	//scale the relative sprite positions to screen coordinates and place their labels
	public final void layout(int boardHeight, int boardX, int boardY,int labelColumnWidth, int labelLineHeight,int cardHeight,int cardWidth,int spacingX,int spacingY,int glyphWidth,int glyphHeight,int labelBoxSize) {
		int bottomRowY=(boardHeight-cardHeight-spacingY);
		// When any enabled sprite has its label placed below, the bottom row is raised by glyphHeight+3 to
		// make room for it.
		for(int i=0;i<count;i++) if(sprites[i].enabled && sprites[i].maxWidth==1) { bottomRowY-=(glyphHeight+3); break; }
		//resolve draw sprites
		for(int i=0;i<count;i++) {
			// 732805820 puts the sprite left of the screen, one card width plus boardX past the
			// edge.
			if(sprites[i].x==732805820) sprites[i].x=-(cardWidth+boardX);
			else {
				sprites[i].x=(sprites[i].x*(cardWidth+spacingX)+(1<<13))>>14;
				sprites[i].x+=sprites[i].col*(3+labelColumnWidth);
			}
			
			// 732805819 places the sprite on the bottom row and 732805821 places it below the
			// board height; any other y is scaled like x.
			if(sprites[i].y==732805819) sprites[i].y=bottomRowY;
			else if(sprites[i].y==732805821) sprites[i].y=boardHeight+boardY+cardHeight;
			else {
				sprites[i].y=(sprites[i].y*(cardHeight+spacingY)+(1<<13))>>14;
				sprites[i].y+=sprites[i].line*(3+labelLineHeight);
			}
			if(sprites[i].enabled) {
				// Label offsets use the same 14-bit fixed-point scaling, with alignment choosing
				// horizontal alignment and maxWidth choosing vertical alignment.
				sprites[i].offsetX=sprites[i].x+(((sprites[i].spacing)*(cardWidth+spacingX)+(1<<13))>>14);
				switch(sprites[i].alignment) {
					case -1: sprites[i].offsetX-=1+labelBoxSize; break; //left
					case 1:  sprites[i].offsetX+=2+cardWidth+((labelBoxSize-glyphWidth)>>1); break; //right
					default: sprites[i].offsetX+=(cardWidth-glyphWidth)>>1; break; //center 
				}
				sprites[i].offsetY=sprites[i].y+(((sprites[i].padY)*(cardHeight+spacingY)+(1<<13))>>14);
				switch(sprites[i].maxWidth) {
					case -1: sprites[i].offsetY-=1+labelBoxSize; break;
					case 1:  sprites[i].offsetY+=cardHeight+((labelBoxSize-glyphHeight)>>1)+1; break;
					default: sprites[i].offsetY+=(cardHeight-glyphHeight)>>1;
				}
			}
		}
	}

}
