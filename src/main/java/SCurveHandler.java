/*
 * Keeps, for each of seven S-curve type prefixes, an Scurve built from the matching sections of an
 * IniHandler, and compares, copies and counts those curves across two such holders. The
 * constructor reads through IniHandler.countSCurves and the Scurve constructor. copyFrom also
 * writes a whole section back with addTo and then rebuilds the Scurve for that type so later
 * lookups see it. Section names are reduced to a type by the static getScurveType, and the
 * type-specific methods branch on that result, so a type outside the seven makes isScurve and
 * searchFrom return false. The NoSCurves count for each type lives in a separate owning section
 * chosen by getSectionFromSCurveType.
 */
import java.io.IOException;

/**** SCurveHandler ************************************************************/
public class SCurveHandler 
{
  /**
   * One Scurve per type prefix; each stays null when the ini holds no section of that type, which
   * searchFrom checks on the target and copyFrom checks on this side before using it.
   */
  private Scurve pan       = null;
  private Scurve bitew     = null;
  private Scurve tomo      = null;
  private Scurve ceph      = null;
  private Scurve dixi      = null;
  private Scurve prosensor = null;
  private Scurve proceph   = null;
  /**
   * Shared source for every read and sink for every write; copyFrom and setNoSCurves change the
   * data it holds, so other users of the same handler see those writes.
   */
  private IniHandler iniHandler = null;
  
  /**
   * Throws IOException from countSCurves. Each type is counted first and built only when at least
   * one section exists, so an Scurve is never created here with zero curves.
   */
  public SCurveHandler(IniHandler handler) throws IOException
  {
    iniHandler = handler;
    
    int numCurves = 0;
    String curve = "PAN_S";
    numCurves = iniHandler.countSCurves(curve);
    if (numCurves > 0)
    {
      pan = new Scurve(iniHandler, curve, numCurves);
    }
    
    curve = "BITEW_S";
    numCurves = iniHandler.countSCurves(curve);
    if (numCurves > 0)
    {
      bitew = new Scurve(iniHandler, curve, numCurves);
    }
    
    curve = "TOMO_S";
    numCurves = iniHandler.countSCurves(curve);
    if (numCurves > 0)
    {
      tomo = new Scurve(iniHandler, curve, numCurves);
    }
    
    curve = "CEPH_S";
    numCurves = iniHandler.countSCurves(curve);
    if (numCurves > 0)
    {
      ceph = new Scurve(iniHandler, curve, numCurves);
    }
    
    curve = "DIXI_S";
    numCurves = iniHandler.countSCurves(curve);
    if (numCurves > 0)
    {
      dixi = new Scurve(iniHandler, curve, numCurves);
    }
    
    curve = "PROS_S";
    numCurves = iniHandler.countSCurves(curve);
    if (numCurves > 0)
    {
      prosensor = new Scurve(iniHandler, curve, numCurves);
    }
    
    curve = "PROCEPH_S";
    numCurves = iniHandler.countSCurves(curve);
    if (numCurves > 0)
    {
      proceph = new Scurve(iniHandler, curve, numCurves);
    }
  }

  /**
   * True only for the seven known types once getScurveType has stripped brackets, digits and
   * whitespace, e.g. "[TOMO_S2]" gives "TOMO_S" and true, while "[DIMAX2_P]" gives "DIMAX_P" and
   * false.
   */
  public static boolean isScurve(String line)
  {
    boolean retVal = false;

    String typeName = getScurveType(line);

    if ( (typeName.equals("PAN_S"))
      || (typeName.equals("BITEW_S"))
      || (typeName.equals("TOMO_S"))
      || (typeName.equals("CEPH_S"))
      || (typeName.equals("DIXI_S"))
      || (typeName.equals("PROS_S"))
      || (typeName.equals("PROCEPH_S"))
    )
    {
      retVal = true;
    }

    return retVal;
  }

  /**
   * Asks whether target holds a curve equal in every compared value to this handler's curve in
   * sectionToLook: the values are read from this side, passed as the test argument, and target's
   * curves of that type are scanned for a match. Returns false when the type is unknown or target
   * has no curves of that type.
   */
  public boolean searchFrom( SCurveHandler target, 
                             String sectionToLook)
  {
    boolean retVal = false;
    
    String sectionType = getScurveType(sectionToLook);
    
    if (sectionType.equals("PAN_S"))
    {
      if ( (target.pan != null) && (target.pan.compare(this.pan, sectionToLook)) )
      {
        retVal = true;
      }
    }
    else if (sectionType.equals("BITEW_S"))
    {
      if ( (target.bitew != null) && (target.bitew.compare(this.bitew, sectionToLook)) )
      {
        retVal = true;
      }
    }
    else if (sectionType.equals("TOMO_S"))
    {
      if ( (target.tomo != null) && (target.tomo.compare(this.tomo, sectionToLook)) )
      {
        retVal = true;
      }
    }
    else if (sectionType.equals("CEPH_S"))
    {
      if ( (target.ceph != null) && (target.ceph.compare(this.ceph, sectionToLook)) )
      {
        retVal = true;
      }
    }
    else if (sectionType.equals("DIXI_S"))
    {
      if ( (target.dixi != null) && (target.dixi.compare(this.dixi, sectionToLook)) )
      {
        retVal = true;
      }
    }
    else if (sectionType.equals("PROS_S"))
    {
      if ( (target.prosensor != null) && (target.prosensor.compare(this.prosensor, sectionToLook)) )
      {
        retVal = true;
      }
    }
    else if (sectionType.equals("PROCEPH_S"))
    {
      if ( (target.proceph != null) && (target.proceph.compare(this.proceph, sectionToLook)) )
      {
        retVal = true;
      }
    }
    
    return retVal;
  }
  
  /**
   * Copies one section from copyFromHere into this handler's ini and returns the section name
   * used. The values come from copyFromHere's curve of the same type; if that curve lacks the
   * section, the getters' defaults (null, -1, -1.0) are what gets written.
   */
  public String copyFrom(SCurveHandler copyFromHere, String copyFromThisSection) throws IOException
  {
    String curveType = getScurveType(copyFromThisSection);
    // Counted before anything is written, so it reflects only the existing sections and serves as
    // the suffix for a renamed copy, e.g. three PAN_S sections counted gives "PAN_S3".
    int numScurves = iniHandler.countSCurves(curveType);
    String newScurveSection = "";
    String newName = "";
    String newCurveMode = "";
    int newNoControlPoints = -1;
    int[] newX = new int[1];
    int[] newY = new int[1]; 
    double newInputPerCent = -1.0; 
    double newOutputPerCent = -1.0; 

    if (curveType.equals("PAN_S"))
    {
			// A name clash is only checked when this handler has curves of this type loaded; with
			// none loaded the source name is reused unchanged.
			if ( (pan != null) && (pan.sectionNameExists(copyFromThisSection)) )
			{
        newScurveSection = curveType + String.valueOf(numScurves);
			}
	    else
			{
        newScurveSection = copyFromThisSection;
      }
      newName = copyFromHere.pan.getName(copyFromThisSection);       
      newCurveMode = copyFromHere.pan.getCurveMode(copyFromThisSection);       
      newNoControlPoints = copyFromHere.pan.getNoControlPoints(copyFromThisSection); 
      newX = copyFromHere.pan.getX(copyFromThisSection);
      newY = copyFromHere.pan.getY(copyFromThisSection);
      newInputPerCent = copyFromHere.pan.getInputPerCent(copyFromThisSection);
      newOutputPerCent = copyFromHere.pan.getOutputPerCent(copyFromThisSection);
    }
    else if (curveType.equals("BITEW_S"))
    {
			if ( (bitew != null) && (bitew.sectionNameExists(copyFromThisSection)) )
			{
        newScurveSection = curveType + String.valueOf(numScurves);
			}
	    else
			{
        newScurveSection = copyFromThisSection;
      }
      newName = copyFromHere.bitew.getName(copyFromThisSection);
      newCurveMode = copyFromHere.bitew.getCurveMode(copyFromThisSection);
      newNoControlPoints = copyFromHere.bitew.getNoControlPoints(copyFromThisSection);
      newX = copyFromHere.bitew.getX(copyFromThisSection);
      newY = copyFromHere.bitew.getY(copyFromThisSection);
      newInputPerCent = copyFromHere.bitew.getInputPerCent(copyFromThisSection);
      newOutputPerCent = copyFromHere.bitew.getOutputPerCent(copyFromThisSection);
    }
    else if (curveType.equals("TOMO_S"))
    {
			if ( (tomo != null) && (tomo.sectionNameExists(copyFromThisSection)) )
			{
        newScurveSection = curveType + String.valueOf(numScurves);
			}
	    else
			{
        newScurveSection = copyFromThisSection;
      }
      newName = copyFromHere.tomo.getName(copyFromThisSection);
      newCurveMode = copyFromHere.tomo.getCurveMode(copyFromThisSection);
      newNoControlPoints = copyFromHere.tomo.getNoControlPoints(copyFromThisSection);
      newX = copyFromHere.tomo.getX(copyFromThisSection);
      newY = copyFromHere.tomo.getY(copyFromThisSection);
      newInputPerCent = copyFromHere.tomo.getInputPerCent(copyFromThisSection);
      newOutputPerCent = copyFromHere.tomo.getOutputPerCent(copyFromThisSection);
    }
    else if (curveType.equals("CEPH_S"))
    {
			if ( (ceph != null) && (ceph.sectionNameExists(copyFromThisSection)) )
			{
        newScurveSection = curveType + String.valueOf(numScurves);
			}
	    else
			{
        newScurveSection = copyFromThisSection;
      }
      newName = copyFromHere.ceph.getName(copyFromThisSection);
      newCurveMode = copyFromHere.ceph.getCurveMode(copyFromThisSection);
      newNoControlPoints = copyFromHere.ceph.getNoControlPoints(copyFromThisSection);
      newX = copyFromHere.ceph.getX(copyFromThisSection);
      newY = copyFromHere.ceph.getY(copyFromThisSection);
      newInputPerCent = copyFromHere.ceph.getInputPerCent(copyFromThisSection);
      newOutputPerCent = copyFromHere.ceph.getOutputPerCent(copyFromThisSection);
    }
    else if (curveType.equals("DIXI_S"))
    {
			if ( (dixi != null) && (dixi.sectionNameExists(copyFromThisSection)) )
			{
        newScurveSection = curveType + String.valueOf(numScurves);
			}
	    else
			{
        newScurveSection = copyFromThisSection;
      }
      newName = copyFromHere.dixi.getName(copyFromThisSection);
      newCurveMode = copyFromHere.dixi.getCurveMode(copyFromThisSection);
      newNoControlPoints = copyFromHere.dixi.getNoControlPoints(copyFromThisSection);
      newX = copyFromHere.dixi.getX(copyFromThisSection);
      newY = copyFromHere.dixi.getY(copyFromThisSection);
      newInputPerCent = copyFromHere.dixi.getInputPerCent(copyFromThisSection);
      newOutputPerCent = copyFromHere.dixi.getOutputPerCent(copyFromThisSection);
    }
    else if (curveType.equals("PROS_S"))
    {
			if ( (prosensor != null) && (prosensor.sectionNameExists(copyFromThisSection)) )
			{
        newScurveSection = curveType + String.valueOf(numScurves);
			}
	    else
			{
        newScurveSection = copyFromThisSection;
      }
      newName = copyFromHere.prosensor.getName(copyFromThisSection);
      newCurveMode = copyFromHere.prosensor.getCurveMode(copyFromThisSection);
      newNoControlPoints = copyFromHere.prosensor.getNoControlPoints(copyFromThisSection);
      newX = copyFromHere.prosensor.getX(copyFromThisSection);
      newY = copyFromHere.prosensor.getY(copyFromThisSection);
      newInputPerCent = copyFromHere.prosensor.getInputPerCent(copyFromThisSection);
      newOutputPerCent = copyFromHere.prosensor.getOutputPerCent(copyFromThisSection);
    }
    else if (curveType.equals("PROCEPH_S"))
    {
			if ( (proceph != null) && (proceph.sectionNameExists(copyFromThisSection)) )
			{
        newScurveSection = curveType + String.valueOf(numScurves);
			}
	    else
			{
        newScurveSection = copyFromThisSection;
      }
      newName = copyFromHere.proceph.getName(copyFromThisSection);
      newCurveMode = copyFromHere.proceph.getCurveMode(copyFromThisSection);
      newNoControlPoints = copyFromHere.proceph.getNoControlPoints(copyFromThisSection);
      newX = copyFromHere.proceph.getX(copyFromThisSection);
      newY = copyFromHere.proceph.getY(copyFromThisSection);
      newInputPerCent = copyFromHere.proceph.getInputPerCent(copyFromThisSection);
      newOutputPerCent = copyFromHere.proceph.getOutputPerCent(copyFromThisSection);
    }
    
    // The section is added with an empty key and line before any of its keys is written.
    iniHandler.addTo(newScurveSection, "", "");
    
    String lineToWrite = "";
    String key = "";
    key = "Name";
    lineToWrite = key + "=" + newName;
    iniHandler.addTo(newScurveSection, key, lineToWrite);          
    
    // Scurve stores null when CurveMode is absent, so the key is left out instead of being written
    // as the text "null", and a reload gives null again, which compareCurveMode treats as matching
    // another null.
    if (newCurveMode != null) 
    {
      key = "CurveMode";
      lineToWrite = key + "=" + newCurveMode;
      iniHandler.addTo(newScurveSection, key, lineToWrite);          
    }
    
    key = "NoControlPoints";
    // A value of -1 here means the section was missing in copyFromHere; the point loop below then
    // writes nothing.
    lineToWrite = key + "=" + newNoControlPoints;
    iniHandler.addTo(newScurveSection, key, lineToWrite);  
    
    // Keys are 1-based and x and y alternate per point, e.g. 2 points write x1, y1, x2, y2, the
    // same key names the Scurve constructor reads.
    for (int ii=0; ii<newNoControlPoints; ii++)
    {
      key = "x" + String.valueOf(ii+1);
      lineToWrite = key + "=" + newX[ii];
      iniHandler.addTo(newScurveSection, key, lineToWrite);          
      
      key = "y" + String.valueOf(ii+1);
      lineToWrite = key + "=" + newY[ii];
      iniHandler.addTo(newScurveSection, key, lineToWrite);          
    }
    
    key = "InputPerCent";
    // Doubles are written with Java's default formatting, e.g. 50.0, and read back by
    // getDoubleKeyValue.
    lineToWrite = key + "=" + newInputPerCent;
    iniHandler.addTo(newScurveSection, key, lineToWrite);
    
    key = "OutputPerCent";
    lineToWrite = key + "=" + newOutputPerCent;
    iniHandler.addTo(newScurveSection, key, lineToWrite);
    
    // reload the curves of this type so the new section is included
    if (curveType.equals("PAN_S"))
    {
      // Recounting after the writes lets the rebuilt Scurve include the new section, so
      // sectionNameExists and the getters find it on the next call.
      int numCurves = iniHandler.countSCurves(curveType);
      pan = new Scurve(iniHandler, curveType, numCurves);
    }
    else if (curveType.equals("BITEW_S"))
    {
      int numCurves = iniHandler.countSCurves(curveType);
      bitew = new Scurve(iniHandler, curveType, numCurves);
    }
    else if (curveType.equals("TOMO_S"))
    {
      int numCurves = iniHandler.countSCurves(curveType);
      tomo = new Scurve(iniHandler, curveType, numCurves);
    }
    else if (curveType.equals("CEPH_S"))
    {
      int numCurves = iniHandler.countSCurves(curveType);
      ceph = new Scurve(iniHandler, curveType, numCurves);
    }
    else if (curveType.equals("DIXI_S"))
    {
      int numCurves = iniHandler.countSCurves(curveType);
      dixi = new Scurve(iniHandler, curveType, numCurves);
    }
    else if (curveType.equals("PROS_S"))
    {
      int numCurves = iniHandler.countSCurves(curveType);
      prosensor = new Scurve(iniHandler, curveType, numCurves);
    }
    else if (curveType.equals("PROCEPH_S"))
    {
      int numCurves = iniHandler.countSCurves(curveType);
      proceph = new Scurve(iniHandler, curveType, numCurves);
    }
    
    // May differ from copyFromThisSection when a rename was needed, so callers should use this
    // value to refer to the copy.
    return newScurveSection;
	}
	
  /**
   * Reduces a section name or header line to its type: the text after the first "[" and before the
   * last "]", then every digit and every whitespace character removed. E.g. "[ PAN_S12 ]" gives
   * "PAN_S"; a name without brackets is only stripped.
   */
  public static String getScurveType(String sectionName)
  {
    String typeName = sectionName;

    if (typeName.contains("["))
    {
      int indexOfOpenBracket = typeName.indexOf("[");
      typeName = typeName.substring(indexOfOpenBracket+1);
    }

    if (typeName.contains("]"))
    {
      int indexOfLastBracket = typeName.lastIndexOf("]");
      typeName = typeName.substring(0, indexOfLastBracket);
    }

    // Digits are removed anywhere in the text, not only a trailing index, so digits inside a type
    // name are lost as well.
    typeName = typeName.replaceAll("\\d","");
    typeName = typeName.replaceAll("\\s","");

    return typeName;
  }


  /**
   * Reads the stored count from the owning section, not from the curve sections themselves;
   * returns -1 when the value is empty, and an unknown type maps to the section name "".
   */
  public int getNoSCurves(String scurve)
  {
    int retVal = -1;
    String type = getScurveType(scurve);
    String section = getSectionFromSCurveType(type);
    String key = "NoSCurves";

    try
    {
      retVal = iniHandler.getIntKeyValue(section, key);
    }
    catch (EmptyIniStringException e)
    {
      retVal = -1;
    }

    return retVal;
  }

  /**
   * Stores value as NoSCurves in the owning section through addTo, without checking it against the
   * sections present.
   */
  public void setNoSCurves(String scurve, int value)
  {
    String type = getScurveType(scurve);
    String section = getSectionFromSCurveType(type);
    String key = "NoSCurves";
    String keyAndValue = key + "=" + value;

    iniHandler.addTo(section, key, keyAndValue);
  }

  /**
   * Brings the stored NoSCurves in line with the number of sections actually present and returns
   * true only when a write happened. A missing stored value reads as -1, so it differs from any
   * nonnegative count and is written.
   */
  public boolean updateNumCurves(String scurve)
  {
    boolean retVal = false;
    int numCurves = getNoSCurves(scurve);
    int countCurves = -1;
    String type = getScurveType(scurve);

    try
    {
      countCurves = iniHandler.countSCurves(type);
    }
    catch (IOException e)
    {
      // On failure the error is printed and countCurves keeps -1, which then takes part in the
      // comparison below.
      CmdLine.printLine("ERROR: countSCurves(" + scurve + 
                        ") throws: " + e.getMessage());
    }

    if (numCurves != countCurves)
    {
      setNoSCurves(scurve, countCurves);
      retVal = true;
    }

    return retVal;
  }

  /**
   * Maps a type to the section holding its NoSCurves; an unknown type yields an empty string.
   */
  private String getSectionFromSCurveType(String SCurveType)
  {
    String sectionName = "";

    if (SCurveType.equals("PAN_S"))
    {
      sectionName = "DIMAX2_P";
    }
    else if (SCurveType.equals("BITEW_S"))
    {
      sectionName = "DIMAX2_B";
    }
    else if (SCurveType.equals("TOMO_S"))
    {
      sectionName = "DIMAX2_T";
    }
    else if (SCurveType.equals("CEPH_S"))
    {
      sectionName = "DIMAX2_C";
    }
    else if (SCurveType.equals("DIXI_S"))
    {
      sectionName = "DIXI2";
    }
    else if (SCurveType.equals("PROS_S"))
    {
      sectionName = "PROSENSOR";
    }
    else if (SCurveType.equals("PROCEPH_S"))
    {
      sectionName = "PROCEPH";
    }

    return sectionName;
  }

}
