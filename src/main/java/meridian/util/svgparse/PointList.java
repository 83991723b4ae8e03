/*
 * Pairs a list of parsed numbers with a count given by the caller.
 */
package meridian.util.svgparse;

import java.util.ArrayList;

final class PointList {
	  ArrayList points;
	  private int count;
	  
	  public PointList(ArrayList pts, int numpts) {
	   this.points = pts;
	   this.count = numpts;   
	  }
	 }
