/**
 * Pile positions that layout converts in place from relative units to screen pixels. A second call
 * would scale the values that the first call already converted.
 */
final class TableLayout { 
	public int count;
	public PileLayout[] pileLayouts;
	
	//constructor
	public TableLayout(int pileCount) { 
		count=pileCount; 
		pileLayouts=new PileLayout[count]; 
		// Clears every entry to null; callers fill pileLayouts before any getter or layout reads them,
		// since they dereference without a check.
		if(pileLayouts!=null) { for(int i=0;i<count;i++) { pileLayouts[i]=null; } }
	}
	
	
	//------------------------
	//helper functions
	//------------------------
	public final int getX(int i) { return pileLayouts[i].x; }
	public final int getY(int i) { return pileLayouts[i].y; }
	
	

	//scale the relative sprite positions to screen coordinates and place their labels
	public final void layout(int boardHeight, int boardX, int boardY,int labelColumnWidth, int labelLineHeight,int cardHeight,int cardWidth,int spacingX,int spacingY,int glyphWidth,int glyphHeight,int labelBoxSize) {
		int bottomRowY=(boardHeight-cardHeight-spacingY);
		// When any enabled sprite has its label placed below, the bottom row is raised by glyphHeight+3 to
		// make room for it.
		for(int i=0;i<count;i++) if(pileLayouts[i].labelShown && pileLayouts[i].labelVAlign==1) { bottomRowY-=(glyphHeight+3); break; }
		//resolve draw sprites
		for(int i=0;i<count;i++) {
			// 732805820 puts the sprite left of the screen, one card width plus boardX past the
			// edge.
			if(pileLayouts[i].x==732805820) pileLayouts[i].x=-(cardWidth+boardX);
			else {
				// Rounds to the nearest pixel. An x of 16000 with cardWidth + spacingX of 20 gives
				// 320000 plus 8192, shifted right by 14, which is 20 rather than the truncated 19.
				pileLayouts[i].x=(pileLayouts[i].x*(cardWidth+spacingX)+(1<<13))>>14;
				// Each labelColumn adds 3 + labelColumnWidth pixels to make room for the label
				// column.
				pileLayouts[i].x+=pileLayouts[i].labelColumn*(3+labelColumnWidth);
			}
			
			// 732805819 places the sprite on the bottom row and 732805821 places it below the
			// board height; any other y is scaled like x.
			if(pileLayouts[i].y==732805819) pileLayouts[i].y=bottomRowY;
			else if(pileLayouts[i].y==732805821) pileLayouts[i].y=boardHeight+boardY+cardHeight;
			else {
				pileLayouts[i].y=(pileLayouts[i].y*(cardHeight+spacingY)+(1<<13))>>14;
				// Each labelLine adds 3 + labelLineHeight pixels.
				pileLayouts[i].y+=pileLayouts[i].labelLine*(3+labelLineHeight);
			}
			if(pileLayouts[i].labelShown) {
				// Label offsets use the same 14-bit fixed-point scaling, with labelHAlign choosing
				// horizontal alignment and labelVAlign choosing vertical alignment.
				pileLayouts[i].labelX=pileLayouts[i].x+(((pileLayouts[i].labelDx)*(cardWidth+spacingX)+(1<<13))>>14);
				switch(pileLayouts[i].labelHAlign) {
					// A left-aligned label sits one labelBoxSize to the left, with a one-pixel
					// gap.
					case -1: pileLayouts[i].labelX-=1+labelBoxSize; break; //left
					case 1:  pileLayouts[i].labelX+=2+cardWidth+((labelBoxSize-glyphWidth)>>1); break; //right
					default: pileLayouts[i].labelX+=(cardWidth-glyphWidth)>>1; break; //center 
				}
				pileLayouts[i].labelY=pileLayouts[i].y+(((pileLayouts[i].labelDy)*(cardHeight+spacingY)+(1<<13))>>14);
				switch(pileLayouts[i].labelVAlign) {
					case -1: pileLayouts[i].labelY-=1+labelBoxSize; break;
					case 1:  pileLayouts[i].labelY+=cardHeight+((labelBoxSize-glyphHeight)>>1)+1; break;
					default: pileLayouts[i].labelY+=(cardHeight-glyphHeight)>>1;
				}
			}
		}
	}

}
