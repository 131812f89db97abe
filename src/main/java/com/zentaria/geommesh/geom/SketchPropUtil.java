/*
 * Writes values computed from a sketch into a geometry feature. The feature is touched only when
 * the new value differs beyond a tolerance of the scale times 1e-10, and the stored value is then
 * recorded in a snapshot. Values are rounded relative to the scale before they are stored. The
 * IfUnconstrained and WithOnOff variants read a companion property named tag plus "constr" and
 * leave entries marked "on" unchanged.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlNumberUtil;

import java.util.Arrays;

public class SketchPropUtil
{
	private static final double RELATIVE_TOLERANCE = 1e-10;
	
	public static String constraintName( String name )
	{
		// For example, "p" gives "pconstr".
		return name + "constr";
	}
	
	// Rounds the value relative to the scale when the scale is positive
	public static double roundValue( double f, double scale )
	{
		// Zero, negative, NaN or infinite scales leave the value unrounded; NaN also lands here
		// because every comparison with NaN is false.
		if( !(scale > 0 && FlNumberUtil.isFinite(scale)) )
			return f;
		
		// The tolerance is 1e-14 times the scale, for example 1e-13 for scale 10, and it is passed
		// with 14 digits to FlNumberUtil.round.
		double tol = 1e-14 * scale;
		
		return FlNumberUtil.round( f, 14, tol );
	}
	
	public static double[] roundValues( double[] f, double scale )
	{
		double[] na = new double[f.length];
		
		for( int i = 0; i < f.length; i++ )
			na[i] = roundValue( f[i], scale );
		
		return na;
	}
	
	public static double[][] roundMatrix( double[][] f, double scale )
	{
		double[][] na = new double[f.length][];
		
		for( int i = 0; i < f.length; i++ )
			na[i] = roundValues(f[i], scale );
		
		return na;
	}
	
	public static void setDoubleIfUnconstrained( GeomFeature feature, String tag, double dValue, SketchSnapshotData original, double scale )
	{
		if( feature.getBoolean( constraintName( tag ) ) )
			return;  // This constraint is on, leave the feature variable unchanged
		
		setDouble( feature, tag, dValue, original, scale );
	}
	
	public static void setDouble( GeomFeature feature, String tag, double dValue, SketchSnapshotData original, double scale )
	{
		// abs keeps the tolerance non-negative for a negative scale; a scale of 0 gives a
		// tolerance of 0.
		double tol = Math.abs( scale ) * RELATIVE_TOLERANCE;
		
		if( !ArrayUtil.isEqual( dValue, feature.getDouble( tag ), tol ) )
		{
			feature.set( tag, roundValue(dValue, scale));
			// The snapshot gets the value read back from the feature, so it holds the rounded
			// value that was stored.
			original.set( tag, feature.getDouble( tag ) );
		}
	}
	
	public static void setDoubleArrayIfUnconstrained( GeomFeature feature, String tag, double[] array, SketchSnapshotData original, double scale )
	{
		setDoubleArrayWithOnOff( feature, tag, array, true, original, scale );
	}
	
	// Sets all "off" indices to the values in "array" except indices with "on"
	public static void setDoubleArrayWithOnOff( GeomFeature feature, String tag, double[] array, boolean checkCon, SketchSnapshotData original, double scale )
	{
		String[] constraints;
		
		if( !checkCon )
		{
			constraints = new String[array.length];
			String curCon = feature.getString( constraintName( tag ) ); // Same uniform value for all indices
		
			for( int i = 0; i < array.length; i++ )
				constraints[i] = curCon;
		}
		else
			constraints = feature.getStringArray( constraintName( tag ) );
		
		boolean hasUnconstrained = false;
		boolean allUnconstrained = true;
		
		for( int i = 0; i < array.length; i++ )
		{
			// Any value other than "on", including null, counts as unconstrained here, but only
			// entries that are exactly "off" are written below.
			if( "on".equals(constraints[i]) )
				allUnconstrained = false;
			else
				hasUnconstrained = true;
		}
		
		// If every index is "on", nothing is written and the snapshot is left untouched.
		if( !hasUnconstrained )
			return;
		
		if( !allUnconstrained )
		{
			double tol = Math.abs( scale ) * RELATIVE_TOLERANCE;
			
			// Change all off indices which are different
			
			for( int i = 0; i < array.length; i++ )
				if( "off".equals(constraints[i]) )
				{
					if( !ArrayUtil.isEqual( array[i], feature.getDouble( tag, i ), tol ) )
						feature.setIndex( tag, roundValue(array[i], scale), i );	
				}
			
			// The whole array is recorded in the snapshot even when no index changed.
			original.set( tag, feature.getDoubleArray( tag ) );
		} else	
		{
			// With no "on" entries the array is compared and written as a whole, so every index is
			// rounded together.
			setDoubleArray( feature, tag, array, original, scale );
		}
	}
	
	public static void setDoubleArray( GeomFeature feature, String tag, double[] d, SketchSnapshotData snapshotData, double scale )
	{
		double tol = Math.abs( scale ) * RELATIVE_TOLERANCE;
		
		if( !ArrayUtil.isEqualArray( d, feature.getDoubleArray( tag ), tol ) )
		{
			feature.set( tag, roundValues(d, scale) );
			if( snapshotData != null )
				snapshotData.set(tag, feature.getDoubleArray( tag ));
		}
	}
	
	public static void setDoubleMatrixIfUnconstrained( GeomFeature feature, String tag, double[][] array, SketchSnapshotData original )
	{
		String constraint = constraintName( tag );
		
		boolean hasUnconstrained = false;
		boolean allUnconstrained = true;
		
		for( int i = 0; i < array.length; i++ )
		{
			// Here the constraints index the rows: row i is kept when constraint entry i is "on".
			if( "on".equals(feature.getString( constraint, i ) ) )
				allUnconstrained = false;
			else
				hasUnconstrained = true;
		}
		
		if( !hasUnconstrained )
			return;
		
		// The scale is the largest absolute entry, so the tolerance follows the data's size; for
		// example, entries up to 5 give 5e-10.
		double scale = ArrayUtil.maxAbs( array );
		
		if( !allUnconstrained )
		{
			// Change all off indices which are different
			
			double[][] ca = feature.getDoubleMatrix( tag );
			
			for( int i = 0; i < array.length; i++ )
				if( "off".equals(feature.getString( constraint, i ) ) )
				{
					if( !ArrayUtil.isEqualArray( array[i], ca[i], scale * RELATIVE_TOLERANCE ))
						feature.setIndex( tag, roundValues(array[i], scale), i );	
				}
			
			if( original != null )
				original.set( tag, feature.getDoubleMatrix( tag ) );
		} else	
		{
			setDoubleMatrix( feature, tag, array, original, scale );
		}
	}
	
	// The constraints apply to the second array index
	public static void setDoubleMatrixWithOnOff( GeomFeature feature, String tag, double[][] array, SketchSnapshotData original )
	{
		// An empty matrix returns early because the column count is taken from array[0]; every row
		// must be at least that long.
		if( array.length == 0 )
			return;
		
		String constraint = constraintName( tag );
		
		boolean hasUnconstrained = false;
		boolean allUnconstrained = true;
		
		for( int i = 0; i < array[0].length; i++ )
		{
			if( "on".equals(feature.getString( constraint, i ) ) )
				allUnconstrained = false;
			else
				hasUnconstrained = true;
		}
		
		if( !hasUnconstrained )
			return;
		
		double scale = ArrayUtil.maxAbs( array );
		
		if( !allUnconstrained )
		{
			// Change all off indices which are different
			
			double[][] ca = feature.getDoubleMatrix( tag );
			
			// Each off column i is compared and updated entry by entry across all rows j.
			for( int i = 0; i < array[0].length; i++ )
				if( "off".equals(feature.getString( constraint, i ) ) )
					for( int j = 0; j < array.length; j++ )
						if( !ArrayUtil.isEqual( array[j][i], ca[j][i], scale * RELATIVE_TOLERANCE ) )
							feature.setIndex( tag, roundValue(array[j][i], scale), j, i );	
						
			original.set( tag, feature.getDoubleMatrix( tag ) );
		} else	
		{
			setDoubleMatrix( feature, tag, array, original, scale );
		}
	}
	
	public static void setDoubleMatrix( GeomFeature feature, String tag, double[][] d, SketchSnapshotData snapshotData, double scale )
	{
		// The whole matrix is compared, and on any difference beyond the tolerance it is replaced
		// with a rounded copy as a whole.
		if( !ArrayUtil.isEqualMatrix( d, feature.getDoubleMatrix( tag ), scale * RELATIVE_TOLERANCE ) )
		{
			feature.set( tag, roundMatrix(d, scale) );
			if( snapshotData != null )
				snapshotData.set(tag, feature.getDoubleMatrix( tag ));
		}
	}
	
	/**
	 * setInt, setBoolean and the setters below write and record only on change, so repeated calls
	 * with equal values leave both the feature and the snapshot alone.
	 */
	public static void setInt( GeomFeature feature, String tag, int val, SketchSnapshotData original )
	{
		if( val != feature.getInt( tag ) )
		{
			feature.set( tag, val );
			original.set( tag, val );
		}
	}
	
	public static void setString( GeomFeature feature, String tag, String val, SketchSnapshotData snapshotData )
	{
		// val is the receiver of equals, so it must be non-null; a null stored string compares
		// unequal.
		if( !val.equals( feature.getString( tag ) ) )
		{
			feature.set( tag, val );
			if( snapshotData != null )
				snapshotData.set(tag, val);
		}
	}
	
	public static void setBoolean( GeomFeature feature, String tag, boolean val, SketchSnapshotData original )
	{
		if( val != feature.getBoolean( tag ) )
		{
			feature.set( tag, val );
			original.set( tag, val );
		}
	}
	
	public static void setBooleanArray( GeomFeature feature, String tag, boolean[] val, SketchSnapshotData original )
	{
		if( !Arrays.equals( val, feature.getBooleanArray( tag ) ) )
		{
			feature.set( tag, val );
			
			// The snapshot receives booleans as 1 and 0; for example, [true, false] is stored as
			// [1, 0].
			int[] iVal = new int[val.length];
			for( int i = 0; i < iVal.length; i++ )
				iVal[i] = val[i] ? 1 : 0;
			
			original.set( tag, iVal );
		}
	}
}
