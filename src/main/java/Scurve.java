/**** Scurve ***************************************************************/
public class Scurve
{
  /**
   * Set once in the constructor; every lookup loops up to this count rather than to an array
   * length.
   */
  private int numberOfSCurves = 0;
  /**
   * Parallel arrays indexed by curve position in the order getSectionNames returns; entry ii of
   * each array describes sectionName[ii].
   */
  private String sectionName[];
  private String Name[];
  private String CurveMode[];
  private int NoControlPoints[];
  /**
   * Rows have a fixed 50 entries, so a section's NoControlPoints must not exceed 50; only the
   * first NoControlPoints entries of a row hold read values.
   */
  private int x[][];
  private int y[][];
  private double InputPerCent[];
  private double OutputPerCent[];

  /**
   * Loads numCurves sections whose names come from getSectionNames(scurve), which must return at
   * least numCurves names. Missing keys get defaults instead of failing: Name "", CurveMode null,
   * NoControlPoints 0, points -1 and both percentages -1.0.
   */
  public Scurve( IniHandler iniHandler,
                 String scurve,
                 int numCurves)
  {
    numberOfSCurves = numCurves;

    Name = new String[numberOfSCurves];
    CurveMode = new String[numberOfSCurves];
    NoControlPoints = new int[numberOfSCurves];

    InputPerCent = new double[numberOfSCurves];
    OutputPerCent = new double[numberOfSCurves];

    x = new int[numberOfSCurves][50];
    y = new int[numberOfSCurves][50];

    for (int ii=0; ii<numberOfSCurves; ii++)
    {
      sectionName = iniHandler.getSectionNames(scurve);

      String key = "Name";

      try
      {
        Name[ii] = iniHandler.getStringKeyValue(sectionName[ii], key);
      }
      catch(EmptyIniStringException e)
      {
        Name[ii] = "";
      }

      key = "CurveMode";

      try
      {
        CurveMode[ii] = iniHandler.getStringKeyValue(sectionName[ii], key);
      }
      catch (EmptyIniStringException e)
      {
        CurveMode[ii] = null;
      }

      key = "NoControlPoints";

      try
      {
        NoControlPoints[ii] = iniHandler.getIntKeyValue(sectionName[ii], key);
      }
      catch (EmptyIniStringException e)
      {
        // With 0 points the x/y loop below reads no keys.
        NoControlPoints[ii] = 0;
      }

      for (int jj=0; jj<NoControlPoints[ii]; jj++)
      {
        key = "x" +Integer.toString(jj+1);

        try
        {
          x[ii][jj] = iniHandler.getIntKeyValue(sectionName[ii], key);
        }
        catch (EmptyIniStringException e)
        {
          x[ii][jj] = -1;
        }

        key = "y" +Integer.toString(jj+1);

        try
        {
          y[ii][jj] = iniHandler.getIntKeyValue(sectionName[ii], key);
        }
        catch (EmptyIniStringException e)
        {
          y[ii][jj] = -1;
        }
      }

      key = "InputPerCent";

      try
      {
        InputPerCent[ii] = iniHandler.getDoubleKeyValue(sectionName[ii], key);
      }
      catch (EmptyIniStringException e)
      {
        InputPerCent[ii] = -1.0;
      }
      
      key = "OutputPerCent";

      try
      {
        OutputPerCent[ii] = iniHandler.getDoubleKeyValue(sectionName[ii], key);
      }
      catch (EmptyIniStringException e)
      {
        OutputPerCent[ii] = -1.0;
      }
      
    }
  }

  /**
   * Each getter finds the first curve whose section name equals the argument exactly and returns
   * its value, or null, -1 or -1.0 when no curve matches.
   */
  public String getName(String section)
  {
    String retVal = null;

    for (int ii=0; ii<numberOfSCurves; ii++)
    {
      if (section.equals(sectionName[ii]))
      {
        retVal = Name[ii];
        break;
      }
    }

    return retVal;
  }

  public String getCurveMode(String section)
  {
    String retVal = null;

    for (int ii=0; ii<numberOfSCurves; ii++)
    {
      if (section.equals(sectionName[ii]))
      {
        retVal = CurveMode[ii];
        break;
      }
    }

    return retVal;
  }

  public int getNoControlPoints(String section)
  {
    int retVal = -1;

    for (int ii=0; ii<numberOfSCurves; ii++)
    {
      if (section.equals(sectionName[ii]))
      {
        retVal = NoControlPoints[ii];
        break;
      }
    }

    return retVal;
  }

  public int[] getX(String section)
  {
    int[] retVal = null;

    for (int ii=0; ii<numberOfSCurves; ii++)
    {
      if (section.equals(sectionName[ii]))
      {
        // A new array sized to the point count is returned, so callers cannot change the stored
        // row and never see its unused tail.
        retVal = new int[NoControlPoints[ii]];
        
        for (int jj=0; jj<NoControlPoints[ii];jj++)
        {
          retVal[jj] = x[ii][jj];
        }
        
        break;
      }
    }

    return retVal;
  }

  public int[] getY(String section)
  {
    int[] retVal = null;

    for (int ii=0; ii<numberOfSCurves; ii++)
    {
      if (section.equals(sectionName[ii]))
      {
        retVal = new int[NoControlPoints[ii]];
        
        for (int jj=0; jj<NoControlPoints[ii];jj++)
        {
          retVal[jj] = y[ii][jj];
        }
        
        break;
      }
    }

    return retVal;
  }

  public double getInputPerCent(String section)
  {
    double retVal = -1.0;

    for (int ii=0; ii<numberOfSCurves; ii++)
    {
      if (section.equals(sectionName[ii]))
      {
        retVal = InputPerCent[ii];
        break;
      }
    }

    return retVal;
  }

  public double getOutputPerCent(String section)
  {
    double retVal = -1.0;

    for (int ii=0; ii<numberOfSCurves; ii++)
    {
      if (section.equals(sectionName[ii]))
      {
        retVal = OutputPerCent[ii];
        break;
      }
    }

    return retVal;
  }

  // true as soon as one of these curves matches the test section in every value
  public boolean compare(Scurve test, String testSection)
  {
    // Test values are read once from the test object; then this object's curves are tried in
    // order, checking mode, point count, every x and y, then both percentages with exact double
    // equality. A failed check moves on to the next curve and a full match breaks out with true,
    // so the result is false only when no curve matched, e.g. a test with 3 points never matches a
    // curve with 4 whatever the points.
    boolean retVal = false;

    String  testCurveMode     = test.getCurveMode(testSection);
    int     testNoControlPoints = test.getNoControlPoints(testSection);
    int[]   testX               = test.getX(testSection);
    int[]   testY              = test.getY(testSection);
    double  testInputPerCent  = test.getInputPerCent(testSection);
    double  testOutputPerCent = test.getOutputPerCent(testSection);

    for (int ii=0; ii<numberOfSCurves; ii++)
    {
      if (compareCurveMode(testCurveMode, ii) == false)
      {
        retVal = false;
      }
      else
      {
        retVal = true;
        
        if (testNoControlPoints == NoControlPoints[ii])
        {
          retVal = true;
          
          // Points are compared pairwise in index order; the first differing x or y ends the loop
          // with false, and the check below then skips to the next curve.
          for (int jj=0; jj<testNoControlPoints; jj++)
          {
            if (testX[jj] != x[ii][jj])
            {
              retVal = false;
              break;
            }
            else
            {
              retVal = true;
            }
            
            if (testY[jj] != y[ii][jj])
            {
              retVal = false;
              break;
            }
            else
            {
              retVal = true;
            }
          }
          
          if (retVal == false) continue;
          
          
          if (testInputPerCent != InputPerCent[ii])
          {
            retVal = false;
            continue;
          }
          else
          {
            retVal = true;
          }
          
          if (testOutputPerCent != OutputPerCent[ii])
          {
            retVal = false;
            continue;
          }
          else
          {
            retVal = true;
          }
          
          if (retVal == true) break;
        }
        else
        {
          retVal = false;
        }
      }
    }

    return retVal;
  }

  /**
   * Exact, case-sensitive match over all loaded names; copyFrom uses it to decide whether a copied
   * section must be renamed.
   */
  public boolean sectionNameExists(String seekSection)
  {
    boolean retVal = false;

    for (int ii=0; ii<sectionName.length; ii++)
		{
    	if (sectionName[ii].equals(seekSection))
    	{
		    retVal = true;
		    break;
    	}
		}
		
		return retVal;
  }
  
  // modes match ignoring whitespace, or both are missing
  private boolean compareCurveMode(String testCurveMode, int index)
  {
    boolean retVal = false;

    if ( (CurveMode[index] != null) && (testCurveMode != null) )
    {
      // Whitespace is removed from both modes before comparing, e.g. "S Curve" and "SCurve" count
      // as the same mode; one null and one non-null mode never match.
      String thisMode = CurveMode[index].replaceAll("\\s","");
      String testMode = testCurveMode.replaceAll("\\s","");

      if (thisMode.equals(testMode))
      {
        retVal = true;
      }
    }
    else if ( (CurveMode[index] == null) && (testCurveMode == null) )
    {
      retVal = true;
    }

    return retVal;
  }

}
