package com.zentaria.geommesh.geom;

import java.util.ArrayList;
import java.util.List;

class IndexRange
{
	private final int start, end; // First point, last point
	private final boolean cyclic;
	
	IndexRange( int start, int end, boolean cyclic )
	{
		this.start = start;
		this.end = end;
		this.cyclic = cyclic;
	}
	
	int getStart()
	{
		return start;
	}
	
	int getEnd()
	{
		return end;
	}
	
	boolean isCyclic()
	{
		return cyclic;
	}
	
	// Splits the range into the segments separated by the given 1-based indexes
	List<IndexRange> splitRanges( int[] indexes )
	{
		// The indexes are 1-based offsets from start and must lie in 1..end-start. Each one flags
		// the point at that offset, and a segment stops at the point just before a flagged point.
		int maxIndex = end - start;
		
		boolean otherSegment[] = new boolean[maxIndex];
		
		for( int index: indexes )
			otherSegment[index - 1] = true;
		
		List<IndexRange> segments = new ArrayList<IndexRange>();
		
		// Example: start 0, end 4, indexes {2} gives [0,1] and [2,4]. If cyclic, these merge into
		// [2,1].
		int cur = -1;
		
		do
		{
			int segStart = nextIndex( otherSegment, cur, false );
			
			cur = nextIndex( otherSegment, segStart, true );
			
			// At the array end nextIndex returns maxIndex, so the last segment still ends at end.
			// Only the search past that point stops the loop.
			if( cur > maxIndex )
				break;
			
			segments.add( new IndexRange( segStart + start, cur + start, false ) );
		}
		while( true );
		
		// For cyclic ranges the first and last segments get merged when they meet at the ends
		
		if( cyclic && segments.size() > 0 )
		{
			int coverStart = segments.get( 0 ).start;
			int coverEnd = segments.get( segments.size() - 1 ).end;
			
			if( segments.size() > 1 && coverStart == start && coverEnd == end ) // Segments reach both ends of the range
			{
				// The merged segment wraps around, so its start is greater than its end.
				segments.set(0, new IndexRange( segments.get( segments.size() - 1 ).start, segments.get( 0 ).end, false ) );
				segments.remove(segments.size()-1); // The last segment is merged into the first
			}
		}
		
		return segments;
	}
	
	private int nextIndex( boolean[] other, int cur, boolean otherSegment )
	{
		do
		{
			cur++;
		}
		while( cur < other.length && other[cur] != otherSegment );
		
		return cur;
	}
}
