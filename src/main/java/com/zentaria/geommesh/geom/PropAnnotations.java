/*
 * Configures how coordinate properties are shown as tables. annotateCoordTable builds a plain
 * three-column numeric table for 3D, and for any other dimension a table with two coordinate
 * columns plus a constraint checkbox column bound to the property named by
 * SketchPropUtil.constraintName. CoordHeaderProvider derives the column titles from the
 * operation's coordinate names and length unit, and ConstrainedTableInfo hides the constraint
 * column unless the sequence has a CG handler. createAnnotatedProperty builds the companion
 * constraint property and pads its values to one entry per row of the coordinate property.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropValueContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropAnnotations
{
	private static class CoordHeaderProvider implements PropAnnotationInfo.TableInfo.HeaderProvider
	{
		private final int count;
		private final GeometryOperation operation;
		private final boolean constrained;
		
		CoordHeaderProvider( int count, GeometryOperation operation, boolean constrained )
		{
			this.count = count;
			this.operation = operation;
			this.constrained = constrained;
		}
		
		public String[] getHeaders()
		{
			// There is one slot per coordinate plus one for the constraint column; for example,
			// count 2 with constrained set gives three columns.
			String[] cols = new String[count + (constrained ? 1 : 0)];
			
			GeomSequence geomSequence = operation.geomSequence;
			
			if( geomSequence == null )
				return cols; // Show empty headers
			
			String unit = "";
			
			// The unit suffix is added only when unit systems are in use; for example, a length
			// unit "m" gives the suffix " (m)".
			if( geomSequence.getUnitConverter().useUnitSystems() )
				unit = new StringBuilder(" (").append(geomSequence.getLengthUnit()).append(")").toString();
			
			String[] names = operation.getCoordNames();
			
			// The loop runs over the operation's names rather than count, so the names must not
			// outnumber the columns.
			for( int i = 0; i < names.length; i++ )
				cols[i] = new StringBuilder( String.valueOf( names[i] ) ).append( unit ).toString();
			
			if( constrained )
				cols[count] = "Constrain";
			
			return cols;
		}		
	}
	
	private static class ConstrainedTableInfo extends PropAnnotationInfo.TableInfo 
	{
		private final GeomSequence sequence;
		
		ConstrainedTableInfo( GeomSequence sequence )
		{
			// The base table info is seeded with a keyless CoordStringProp, whose string array is
			// then the three fixed headings.
			super( new CoordStringProp( null, "" ) );
			
			this.sequence = sequence;
		}
		
		private boolean isCGHandled()
		{
			return sequence != null && sequence.hasCGHandler();
		}
		
		@Override
		public int[] getColumnWidths()
		{
			if( isCGHandled() )
				return super.getColumnWidths();
			
			// Column 2 is the constraint column; the parent's array is cloned so that hiding the
			// column does not alter it.
			int[] cols = super.getColumnWidths().clone();
			cols[2] = 0; // Hide
			
			return cols;
		}		

		@Override
		public boolean[] getColumnEditable()
		{
			if( isCGHandled() )
				return super.getColumnEditable();
			
			boolean[] cols = super.getColumnEditable().clone();
			cols[2] = false;
			
			return cols;
		}

		@Override
		public boolean[] getColumnVisible()
		{
			if( isCGHandled() )
				return super.getColumnVisible();
			
			boolean[] cols = super.getColumnVisible().clone();
			cols[2] = false;
			
			return cols;
		}
		
		@Override
		public boolean[] getColumnDefaults()
		{						
			if( isCGHandled() )
				return super.getColumnDefaults();

			// Without a CG handler the defaults are a fresh array in which only column 2 is set.
			boolean[] cols = new boolean[3];
			cols[2] = true;
			
			return cols;
		}
	}
	
	public static void annotateCoordTable( final int ndim, final GeometryOperation operation, final Property property, final ChoiceProp choiceProp )
	{
		PropAnnotationInfo.TableInfo ti;
		boolean[] enabled;
		
		// Only ndim 3 gets the plain table; every other value uses the constrained layout.
		if( ndim == 3 )
		{
			enabled = new boolean[] { true, true, true };
			
			ti = new PropAnnotationInfo.TableInfo( operation.getDynamicCoordNames() )
				.setHeaderProvider( new CoordHeaderProvider( ndim, operation, false ) )
				.setHeight( 300 )
				.setColumnWidths( new int[] { 60, 60, 60 } )
				.setColumnsEnabled( enabled )
				.fixedRows()
				.useHeaders()
				.setNumericColumns( enabled )
				.addProperty( property, choiceProp.getPropSet() )
				.build();
					
			property.annotate().setTableInfo( ti );
		}
		else
		{
			// Columns 0 and 1 map to the coordinate property and column 2 to the constraint
			// property named after it. Column 2 is the non-numeric checkbox column, with one icon
			// for each state.
			ti = new ConstrainedTableInfo( operation.geomSequence )
				.setHeaderProvider( new CoordHeaderProvider( ndim, operation, true ) )
				.setHeight( 300 )
				.setColumnWidths( new int[] { 60, 60, 70 } )
				.setColumnsEnabled( new boolean[] { true, true, true } )
				.setColumnsResizable( new boolean[] { true, true, true } )
				.setMode( 1 )
				.useHeaders()
				.setNumericColumns( new boolean[] { true, true, false } )
				.addProperty( property, choiceProp.getPropSet() )
				.setPropertyColumns( property.getName(), new int[] { 0, 1 } )
				.setPropertyColumns( SketchPropUtil.constraintName( property.getName() ), new int[] { 2 } )
				.setCheckBoxColumns( new boolean[] { false, false, true } )
				.setCellIcons( new String[][] { { null, null, "geom_prop_unconstrained.png" } , { null, null, "geom_prop_constrained.png" } } )
				.build();
			
			// The adjuster normalises the translated values of the constraint column: blanks
			// become off, and if every row is off, the list is emptied.
			ti.setValueAdjuster( new PropAnnotationInfo.TableInfo.ValueAdjuster() 
			{		
				public void adjustValues( PropValueContext context, LinkedHashMap<String, PropValueContext> propValueContexts, List<String> names,
						Map<String, List<String>> translations, List<String[]> propValues,
						Map<String, List<String[]>> translationValues)
				{
					// Change all empty values to "off"
					List<String> values = translations.get( SketchPropUtil.constraintName( property.getName() ) );
					String off = BooleanProp.OnOff.OFF.toString();
					boolean resetTable = true;
					
					// For example, ["", "off"] becomes ["off", "off"] and is then cleared, while
					// ["", "on"] becomes ["off", "on"] and is kept.
					for( int i = 0; i < values.size(); i++ )
					{
						if( values.get(i).isEmpty() )
							values.set(i, off );
						
						if( !values.get(i).equals(off))
							resetTable = false;
					}
					
					if( resetTable )
						values.clear(); // Reset table
				}
			});
			
			property.annotate().setTableInfo( ti );
		}
	}
	
	// Creates the constraint property for the given property and pads its values with "off"
	public static Property createAnnotatedProperty( final GeometryOperation operation,  final Property property )
	{
		final Property wrapper = operation.createConstraintProp( property, -1, false );
		
		wrapper.annotate().setStringProvider( new PropAnnotationInfo.StringProvider() {
			
			public String[] getStringArray(PropValueContext context)
			{
				// Add "off" strings for new table elements
				
				int length = property.getStringMatrix().length;
				String[] str = wrapper.getStringArray();
				
				// When the wrapper already has one string per row of the property, it is returned
				// as is. Otherwise it is truncated or padded with "off" to that length; for
				// example, 2 stored strings for 4 rows give [s0, s1, off, off].
				if( str.length == length )
					return str;
				
				String[] na = new String[length];
				
				for( int i = 0; i < length; i++ )
					na[i] =  i < str.length ? str[i] : "off";
				
				return na;
			}

			public int[] translateIndex(int index, int groupIndex) {
				return new int[] { index, groupIndex };
			}

			public String[][] getStringMatrix( PropValueContext context ) {
				return null;
			}
		});
		
		return wrapper;
	}
}
