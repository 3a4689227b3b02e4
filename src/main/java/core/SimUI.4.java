package core;

import javax.microedition.lcdui.Graphics;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;

public final class SimUI
{
  public static SimUI m_instance;

  public static final byte   ACTION_BAR_HEIGHT = ( byte ) ( 39 + ( SimUI.actionBar_shift << 1 ) ) ;

  // Icones Items du menu. 
  public short              ActionBarItemXPos[];
  public byte               ActionBarItemWidth[];    
  public static final byte  ItemDescriptorHeight = ( byte )( 14 + SimUI.bubble_offset );
  public short              ItemDescriptorWidth;
  public byte               ItemDescriptorYPos;
  public byte               ItemDescriptorArrowYPos;

  // Background colour of the action bar strip, per location
  public static final int [] AREA_BG_COLOR = { 600873, 4784929, 2097726, 2364160, 5046328 } ;

  public KRes CharacterIcons, OlymposIcons , StatsIcons, MoodIcons,PromIcon ;

  public KRes[] MenuIcon;

  // Hearts
  public KRes Hearts;

  public KRes LoveStatusIcons;

  private KRes imgTrust;
  
  
  /** Draw item descriptor: "outcolor" is the outline bubble, "color" the inner bubble. */
  private void DrawDescriptorBubble( Graphics g , int color , int outcolor , byte focus )
  {
    // In state 26 the strip under the action bar is not cleared, so whatever is already drawn
    // there stays behind the bubble.
    if ( Game.m_state != 26 )
    {
      // actionBarBack:
      g.setColor( AREA_BG_COLOR[ Game.currentLocation ] );
      g.fillRect( 0 , ACTION_BAR_HEIGHT , KCanvas.m_width , ItemDescriptorHeight );
    }

    // BorderColor:
    g.setColor( outcolor );
    // The outline bubble is drawn 1 px right and down of the fill bubble, so only a 1 px border
    // shows at the bottom and right.
    SimUI.fillRoundRect( ( KCanvas.m_width >> 1 ) - ( ItemDescriptorWidth >>1 ) + 1, ItemDescriptorYPos + 1, ItemDescriptorWidth, ItemDescriptorHeight, 6 );
    // The last action bar item anchors the arrow 4 px past its left edge; every other item anchors
    // it at its horizontal centre, 1 px right for the shadow offset.
    final int x =      focus == ActionBarItemXPos.length - 1 ? ActionBarItemXPos[ focus ] + 4 : ActionBarItemXPos[ focus ] + (ActionBarItemWidth[ focus ] >> 1 ) + 1;
    
    // Five lines from x-2 to x+2 all converge on the arrow tip, forming the outline triangle
    // behind the filled one.
    for ( int i = x - 2 ; i < x + 3 ; i++ )
      g.drawLine( i, ItemDescriptorYPos + 1, x, ItemDescriptorArrowYPos + 1 );
    
    // FillColor:
    g.setColor( color);
    SimUI.fillRoundRect( ( KCanvas.m_width >>1 ) - ( ItemDescriptorWidth >>1 ), ItemDescriptorYPos, ItemDescriptorWidth, ItemDescriptorHeight, 6 );
    
    // Same anchor as x, minus the 1 px shadow offset, so the filled arrow sits over its outline.
    final int x2 =      focus == ActionBarItemXPos.length - 1 ? ActionBarItemXPos[ focus ] + 3 : ActionBarItemXPos[ focus ] + (ActionBarItemWidth[ focus ] >> 1 );
    
      // x1,y1,x2,y2,x3,y3:
      KGraphics.fillTriangle( x2, ItemDescriptorArrowYPos, x2-4, ItemDescriptorYPos, x2+4 , ItemDescriptorYPos );
  }

  public final void unloadDateScene()
  { 
	  setAreaDimension(3);
	  eradicateAreaLayer();    

	  // While dates remain tonight only the gradient is released; the icon sets stay loaded for
	  // the next date.
	  if ( Game.currentDate < Game.nbDatesTonight )
	  {
		  m_instance.releaseGradient( );
	  }
	  else
	  {
		  if ( CharacterIcons!=null )
		    CharacterIcons = KResource.releaseRes( CharacterIcons.ro_hHandle );

		  // Icones items
		  for ( int i = 0 ; i < MenuIcon.length ; i++ )
		  if ( MenuIcon[i]!=null )
			  MenuIcon[i] = KResource.releaseRes( MenuIcon[i].ro_hHandle ) ;

		  if ( PromIcon != null )
			  PromIcon = KResource.releaseRes( PromIcon.ro_hHandle ) ;

		  if( StatsIcons != null )
		      StatsIcons = KResource.releaseRes( StatsIcons.ro_hHandle );

		  if( LoveStatusIcons != null )
		      LoveStatusIcons = KResource.releaseRes( LoveStatusIcons.ro_hHandle );
		  
		  if( MoodIcons != null )
		      MoodIcons= KResource.releaseRes( MoodIcons.ro_hHandle ) ;
		  
		  if( OlymposIcons != null )
		      OlymposIcons = KResource.releaseRes( OlymposIcons.ro_hHandle ) ;

		  if (imgTrust !=null )
			  imgTrust = KResource.releaseRes(imgTrust.ro_hHandle ) ;

		  if(Hearts != null)
			  Hearts= KResource.releaseRes( Hearts.ro_hHandle ) ;

		  // LoveStatusIcons was already released and nulled above, so this check is always false.
		  if(LoveStatusIcons != null)
			  LoveStatusIcons= KResource.releaseRes( LoveStatusIcons.ro_hHandle ) ;
		  
	  }
  }
  
  /** Eradicates any layer allocated to the area UI. */
  public static void eradicateAreaLayer()
  {
    // If paused area, release those resources :
    if ( m_instance.areaPaused )
    	m_instance.releasePausedAreaInit();
    
    // If area loaded, unload it :
    if ( m_instance.areaLoaded )
    	m_instance.releaseArea();

    // If dialog loaded, release this: 
    if ( m_instance.dialogLoaded )
    {
    	// Release dialog init: 
    	SimUI.initDialogReleaseLoading();
    	// Spins until releaseDialogInit reports completion, blocking the caller meanwhile.
    	while ( !m_instance.releaseDialogInit() ) {}
    }
  }

}
