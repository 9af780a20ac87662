package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.ProblemType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * Row in a recursive problem-type tree. Binding values are cached per render and cleared in
 * appendToResponse, so each render reads fresh bindings.
 */
public class ProblemParentChild extends ERXComponent
{
    private static Logger _logger = LoggerUtils
		.getLogger(ProblemParentChild.class);

    public ProblemType		aProblemType;
    public boolean		showEditor;

    public boolean		showChildren;
    public String		disclosureTriangle = "/helpdesk/triangle_up.gif";

    public ProblemParentChild(WOContext context) {
        super(context);
    }

   /** ***********************************************************************************************
    *
    * Standard Methods
    *
    **************************************************************************************************/

   /**
    * This method is implemented (and returns 'false') for performance reason (extra caution)
    *
    * @return <b>boolean</b> FALSE
    */
   public boolean synchronizesVariablesWithBindings() {
      return false;
   }


   public void appendToResponse(WOResponse aResponse, WOContext aContext) {
      // Reset before rendering so a reused instance does not keep values from an earlier render.
      _aParent = null;
      _editActionName = null;
      _currentLevel = null;
      super.appendToResponse(aResponse, aContext);
   }

   /** ***********************************************************************************************
    *
    * Bindings
    *
    **************************************************************************************************/

   private ProblemType _aParent = null;
   public ProblemType aParent() {
       if(_aParent == null) {
           _aParent = (ProblemType) valueForBinding("aParent");
       }
       return _aParent;
   }

   private String _editActionName = null;
   public String editActionName() {
       if(_editActionName == null) {
           _editActionName = (String) valueForBinding("editActionName");
       }
       return _editActionName;
   }

   private Integer _currentLevel = null;
   public Integer currentLevel() {
       if(_currentLevel == null) {
           // A missing currentLevel binding counts as 0. The row's own level is one deeper, so a
           // top row is 1 and a row bound with 2 is 3.
           Integer currentLevelBinding = (Integer) valueForBinding("currentLevel");
           if(currentLevelBinding == null) {
               currentLevelBinding = new Integer(0);
           }
           _currentLevel = new Integer(currentLevelBinding.intValue() + 1);
       }
       return _currentLevel;
   }

   public RowColorGenerator rowColorGenerator() {
      return (RowColorGenerator) valueForBinding("rowColorGenerator");
   }



   /** ***********************************************************************************************
    *
    * Actions
    *
    **************************************************************************************************/

   public WOComponent edit() {
      // The action runs on the component that hosts the whole recursion. It is not run on this row
      // or on an intermediate copy of this component.
      WOComponent topComponent = _topComponentInRecursion();
      
      // The top component must have an aProblemTypeToEdit binding to pass the problem type on
      topComponent.setValueForBinding(aParent(), "aProblemTypeToEdit");
      WOComponent parent = topComponent.parent();
      
      WOComponent returnValue = null;
      try {
         // Looks up a public no-argument method named by editActionName. A missing name raises a
         // RuntimeException naming both the class and the action. Any other failure is wrapped
         // with its cause.
         Method editMethod = parent.getClass().getMethod(editActionName(), (Class[]) null);
         returnValue = (WOComponent) editMethod.invoke(parent, (Object[]) null);
         
      } catch(NoSuchMethodException e) {
         throw new RuntimeException("Component '" + parent.getClass().getName()
                           + "' has no action named '" + editActionName() + "'.");
         
      } catch(Exception e) {
         throw new RuntimeException(e.toString(), e);
      }
      return returnValue;
   }

   public WOComponent toggleChildren() {
       
       //If children are being displayed, hide them...
       if (showChildren) {
           showChildren = false;
           disclosureTriangle = "/helpdesk/triangle_up.gif";  //... change the triangle to up.
       } else {
           showChildren = true;
           disclosureTriangle = "/helpdesk/triangle_down.gif"; //... change the triangle to down.
       }
       
       //Reset the row color so that all rows are the same color.
       rowColorGenerator().setStartRowShaded(false);
       return null;
    } //toggleChildren()
    

   /**  ***********************************************************************************************
    *
    * Misc. Methods
    *
    **************************************************************************************************/

    public String indentWidth() {
        // 25 units of indent per level. Level 3 gives "75", and even a top row is indented 25.
        return String.valueOf(currentLevel().intValue() * 25);
    }

   /**
    * This method goes "up the ladder" in component recursion to get to the
    * top-most component for us to make our parent (getting there is ugly...
    * this method should work for any component that is recursive)
    *
    * @return <b>WOComponent</b> the topmost component whose parent has a different class than us
    */
    private WOComponent _topComponentInRecursion() {
        WOComponent top = this;
        // Class names are compared, so only ancestors of exactly this class are skipped. Every
        // instance must sit below a component of another class.
        while(top.parent().getClass().getName().equals(this.getClass().getName()))
            top = top.parent();
        _logger.debug("Parent of top component is of type " + top.parent().getClass().getName());
        return top;
    }

}
