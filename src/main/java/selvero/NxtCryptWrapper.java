/*
 * Wraps one COM/ActiveX component through the Jacob bridge and calls its methods and properties by
 * name. Every call runs Dispatch.call inside AccessController.doPrivileged, passing the method or
 * property name and the arguments to the privileged action through the fields currentCompName, obj
 * and param, then restoring currentCompName to the component name. The typed helpers below only
 * convert the returned Variant to an int or String. If the component cannot be created, a dialog
 * shows the error and activeXObj is null.
 */
package selvero;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

public class NxtCryptWrapper {

    /**
     * Holds the component name between calls and, during a call, the method or property name read
     * by the privileged action.
     */
    String currentCompName;
    ActiveXComponent activeXObj;
    /**
     * Argument slots read by the privileged actions; they keep the last call's values afterwards.
     */
    Object obj;
    Object param;
    static int intInput;

    NxtCryptWrapper(String activeXcompName) {

        try {
            currentCompName = activeXcompName;

            // Creation runs privileged so it is checked against this code's permissions rather
            // than its callers'.
            activeXObj = (ActiveXComponent) AccessController.doPrivileged(
                    new PrivilegedAction() {
                public Object run() {

                    try {
                        return new ActiveXComponent(currentCompName); // runs with specific permissions
                    } catch (ExceptionInInitializerError e) {
                        JOptionPane.showMessageDialog(null, e.getMessage());
                        return null;
                    }
                }
            });

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage());
            activeXObj = null;
        }
    }
    
    /**
     * A null or empty input makes a no-argument call, which is how ComFunction and the other
     * name-only helpers reach it by passing null. Because the name and argument travel through
     * fields, calls on one instance must not overlap.
     */
    public Variant CallCOMFuntion(String functionName, final String input) {
        final String comName = currentCompName;
        currentCompName = functionName;
        obj = input;
        Variant var = (Variant) AccessController.doPrivileged(
                new PrivilegedAction() {
            public Object run() {
                
                String temp = (String)obj;
                if ((temp != null) && !temp.isEmpty()) 
                    return Dispatch.call(activeXObj, currentCompName, new Object[]{temp});
                else
                    return Dispatch.call(activeXObj, currentCompName);
            }
        });
        
        currentCompName = comName;
        return var;
    }

    /**
     * Sends both strings as two arguments; unlike the one-string overload there is no no-argument
     * path.
     */
    public Variant CallCOMFuntion(String functionName, final String input1, final String input2)
    {
        final String comName = currentCompName;
        currentCompName = functionName;
        obj = input1;
        param = input2;
        Variant var = (Variant) AccessController.doPrivileged(
        new PrivilegedAction() {
            public Object run() {
                return Dispatch.call(activeXObj, currentCompName, new Object[]{obj, param});
            }
        });
        currentCompName = comName;
        return var;
    }

    /**
     * The int is boxed into obj as an Integer before being passed as the single argument.
     */
    public Variant CallCOMFuntion(String functionName, final int input) {
        final String comName = currentCompName;
        currentCompName = functionName;
        obj = input;
        Variant var = (Variant) AccessController.doPrivileged(
                new PrivilegedAction() {
            public Object run() {
                return Dispatch.call(activeXObj, currentCompName, new Object[]{obj});
            }
        });
        currentCompName = comName;
        return var;
    }

    /**
     * Only null, not an empty value, selects the no-argument call here.
     */
    public Variant CallCOMFuntionObj(String functionName, final Object input)
    {
        final String comName  = currentCompName;
        currentCompName = functionName;
        obj = input;
        Variant var = (Variant) AccessController.doPrivileged(
                new PrivilegedAction() {
                     public Object run() {
                          if (obj == null)
                             return Dispatch.call(activeXObj, currentCompName);
                          else
                             return Dispatch.call(activeXObj, currentCompName,new Object[]{obj});
                }
        });

        currentCompName = comName;
        return var;
    }
    
    /**
     * Reads the value by invoking the name with no arguments through Dispatch.call rather than a
     * property get.
     */
    public Variant GetCOMProperty(String propName) {
        final String comName = currentCompName;
        currentCompName = propName;

        Variant var = (Variant) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return Dispatch.call(activeXObj, currentCompName);
            }
        });
        currentCompName = comName;
        return var;
    }

    /**
     * Likewise sets the value by invoking the name with propVal as its one argument; the result is
     * discarded.
     */
    public void SetCOMProperty(String propName, final String propVal) {
        final String comName = currentCompName;
        currentCompName = propName;

        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return Dispatch.call(activeXObj, currentCompName, new Object[]{propVal});
            }
        });
        currentCompName = comName;
    }

    public int ComFunctionInt(String functionName, String input) {
        return CallCOMFuntion(functionName, input).toInt();
    }

    public String ComFunctionStr(String functionName, String input) {
        return CallCOMFuntion(functionName, input).toString();
    }

    public String ComFunctionStr(String functionName, String input1, String input2)
    {
         return CallCOMFuntion(functionName, input1, input2).toString();
    }
    
    public int ComFuntionObj(String functionName, Object input)
    {
        return CallCOMFuntionObj(functionName, input).toInt();
    }

    public int ComIntFunctionInt(String functionName, int input) {
        return CallCOMFuntion(functionName, input).toInt();
    }

    public int ComIntFunction(String functionName, int input)
    {
         return CallCOMFuntion(functionName, input).toInt();
    }
    
    /**
     * Passing null routes to the no-argument call; the returned Variant is dropped.
     */
    public void ComFunction(String functionName) {

        CallCOMFuntion(functionName, null);
    }

    public int ComFunctionInt(String functionName) {
        return CallCOMFuntion(functionName, null).toInt();
    }

    public String ComFunctionStr(String functionName) {
        return CallCOMFuntion(functionName, null).toString();
    }

    public int ComIntFunctionStr(String functionName, String input) {
        return CallCOMFuntion(functionName, input).toInt();
    }
    
    /**
     * Returns the raw Variant typed as Object, for results that are neither int nor String.
     */
    public Object ComFunctionObj(String functionName) {
        return CallCOMFuntion(functionName, null);
    }

    public Object ComFunctionObj(String functionName, String input) {
        return CallCOMFuntion(functionName, input);
    }

    public String ComPropertyStr(String propName) {

        return GetCOMProperty(propName).toString();
    }

    public void ComSetProperty(String propName, String propVal) {

        SetCOMProperty(propName, propVal);
    }
}
