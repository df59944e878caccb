package com.ti.uia.host.util;

import com.ti.uia.host.core.Endpoint;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//////////////////////////////////////////////////////////////////////////////
//
//  Printf Formatter
//
//////////////////////////////////////////////////////////////////////////////
public class PrintfFormatter {
    
    /*
     *   Supported format specifiers:
     *
     *   %d                     signed 32-bit int
     *   %u                     unsigned 32-bit int
     *   %x, %X                 hex int
     *   %o                     octal int
     *   %c, %C                 character
     *   %f                     float from its bit pattern
     *   %s                     string address, resolved on the target
     *   %r                     routine address, resolved to a symbol name
     *   %R                     symbol name of the current arg, the arg is not consumed
     *   %p                     address/pointer, printed as @hex
     *   %h                     toggle: first use high-order 16 bits,
     *                                  next use low-order 16 bits;
     *                          the character after %h is skipped
     *   %$F                    file/line number, printed as [file:line]
     *   %$S                    nested format string, formatted with the remaining args
     *   %%                     literal %
     *
     *   An optional width/precision (%XX.xx) is matched but ignored.
     *   $A and $R are matched and dropped from the output.
     */

    
    private final static String formatSpecifier   = 
            "%((\\d+)?(\\.\\d+)?([cdhoprsuxfCXR%]|(\\$F)|(\\$S)))|\\$([AR])";

    // Groups used in formatSpecifier:
    private final static int idxAll = 0;
    /**
     * Group 2 is the width, 3 the precision and 4 the conversion character or $F/$S. A bare $A or
     * $R leaves group 4 null, so nothing is emitted for it.
     */
    private final static int idxWidth = 2;
    private final static int idxPrecision = 3;
    private final static int idxConversion = 4;
    
    static private Pattern fsPattern = Pattern.compile(formatSpecifier);        
    
    
    static public String printf(String target, long[] args, Endpoint endpoint) {
        return printfX (target, args, endpoint).text;
    }

    static public class PrintfOutput {
        public String text = null;
        public int numArgs = 0;  // number of args consumed via the format string.
    }
     
    /**
     *  Uses java regular expression facilities (java.util.regex.matcher)
     *  to find % and build target from copy into output, interjected with
     *  proper substitutions from arg.
     * <br>
     * @param format the format string to resolve
     * @param args the argument list to work with
     * @param endpoint
     * @return
     */
    static public PrintfOutput printfX(String format, long[] args, Endpoint endpoint) {
        String output = "";
        PrintfOutput po_output = new PrintfOutput();
        
        
        // A null format yields "(null)" and consumes no arguments.
        if(format == null) {
            po_output.text = "(null)";
            return po_output;
        }
        
        Matcher fsMatcher = fsPattern.matcher(format);
        int matchSearchLocation = 0;
        int extractPtr = 0;
        String strBuf = null;
        
        // The first %h prints the high 16 bits without consuming the argument. The next %h prints
        // the low 16 bits and consumes it.
        boolean halfwordFlag = true;
        
        
        try {

            // find(int) resets the matcher and searches from that index, so any skipChars are
            // honoured.
            while(fsMatcher.find(matchSearchLocation)) {
                // characters skipped after the current match
                int skipChars = 0;
                
                // Copy literal txt between current end of stuff we've assembled in output, and next match position...
                output += format.substring(matchSearchLocation, fsMatcher.start());
                strBuf = fsMatcher.group(idxConversion);

                if(strBuf != null) {
                    switch(strBuf.charAt(0)) {

                    case 'C':
                    case 'c':
                        strBuf = (char)args[extractPtr++] + "";
                        break;

                    case 'f':
                        // The low 32 bits are taken as IEEE float bits. For example, 0x3F800000
                        // prints "1.0".
                        strBuf = Float.toString(Float.intBitsToFloat((int)args[extractPtr++]));
                        break;

                    case 'd':
                        long dsVal = args[extractPtr++];
                        // sign extend the value
                        if ((args[extractPtr -1] & 0x80000000L) != 0) {
                            dsVal |= 0xFFFFFFFF00000000L;
                        }
                        strBuf = Long.toString(dsVal);
                        break;

                    case 'u':
                        long unsignedLong;
                        
                        // keep as is
                        unsignedLong = args[extractPtr++];
                        // mask the 32-bits
                        unsignedLong &= 0x00000000FFFFFFFFL;
                        // For example, an argument of -1 prints 4294967295.
                        strBuf = Long.toString(unsignedLong);
                        break;

                    case 'o':
                        long octalLong = args[extractPtr++];
                        // All 64 bits are used with no 32-bit mask. The same holds for %x and %X,
                        // where -1 prints sixteen f digits.
                        strBuf = Long.toOctalString(octalLong);
                        break;

                    case 'x':
                        long longVal = args[extractPtr++];
                        strBuf = Long.toHexString(longVal);
                        break;

                    case 'X':
                        longVal = args[extractPtr++];
                        strBuf = Long.toHexString(longVal);
                        strBuf = strBuf.toUpperCase();
                        break;

                    case 'p':
                        strBuf = "@" + Long.toHexString(args[extractPtr++]);
                        break;

                    case 's': // print string if valid address, else string address.
                        long arg = args[extractPtr++];
                        // assume it's a string, try to get the string resolved
                        strBuf = null;
                        if (endpoint != null) {
                            BigInteger addr = AddrUtil.toBigInt(arg);
                            strBuf = endpoint.getLookupManager().lookupTargetStringEx(addr);
                        }
                        // A resolved string is appended here, and strBuf is cleared so it is not
                        // appended again below.
                        if (strBuf != null && strBuf.length() != 0) {
                            output += strBuf;
                            strBuf = null;
                            break;
                        }
                        strBuf = "<String @" + Long.toHexString(arg) + ">";
                        break;

                    case 'r': // print routine name if valid address, else string address.
                        arg = args[extractPtr++];
                        strBuf = null;
                        if (endpoint != null) {
                            BigInteger addr = AddrUtil.toBigInt(arg);
                            strBuf = endpoint.getLookupManager().lookupSymbolName(addr);
                        }
                        if (strBuf != null && strBuf.length() != 0) {
                            output += strBuf;
                            strBuf = null;
                            break;
                        }
                        strBuf = "<Symbol @" + Long.toHexString(arg) + ">";
                        break;

                    case 'R': // print routine name if valid address, else nothing; the arg is not consumed.
                        // The argument is not consumed, so the next specifier reads the same
                        // value. A failed lookup prints nothing.
                        arg = args[extractPtr];
                        strBuf = null;
                        if (endpoint != null) {
                            BigInteger addr = AddrUtil.toBigInt(arg);
                            strBuf = endpoint.getLookupManager().lookupSymbolName(addr);
                        }
                        break;

                    case 'h':
                        if (halfwordFlag == true) {
                            arg = args[extractPtr];
                            strBuf = Long.toString((arg >> 16) & 0xffff);
                            halfwordFlag = false;
                        } else {
                            arg = args[extractPtr++];
                            strBuf = Long.toString(arg & 0xffff);
                            halfwordFlag = true;

                        }
                        // The character after %h is swallowed. For example, "%hx" prints only the
                        // halfword.
                        skipChars = 1;
                        break;

                    case '%':
                        strBuf = "%";
                        break;
                    
                    case '$':
                        if( strBuf.compareTo("$F") == 0 ) {
                            // $F consumes two arguments: the file name address, then the line
                            // number.
                            long p = args[extractPtr++];  // fname
                            long l = args[extractPtr++];  // line
                            // create a recursive printf to get this substitution
                            strBuf = printf("[%s:%d] ", new long[] {p,l}, endpoint);
                            break;
                            
                        } else if( strBuf.compareTo("$S") == 0 ) {
                            arg = args[extractPtr++];
                            // assume it's a string, try to get the string resolved
                            String tempStr = null;
                            if (endpoint != null) {
                                BigInteger addr = AddrUtil.toBigInt(arg);
                                tempStr = endpoint.getLookupManager().lookupTargetStringEx(addr);
                            }
                            if (tempStr != null && tempStr.length() != 0) {
                                
                                // The nested format receives the arguments after the $S address.
                                // The outer extractPtr then skips the ones it used.
                                long[] shortArgs = new long[args.length - extractPtr];
                                for(int i = 0; i < shortArgs.length; i++) {
                                    shortArgs[i] = args[extractPtr + i];
                                }
                                // create a recursive printf to get this substitution
                                PrintfOutput nested = printfX(tempStr, shortArgs, endpoint);
                                strBuf = nested.text;
                                extractPtr += nested.numArgs;
                                break;

                            } else {
                                // <%$S @123456> 
                                strBuf = "<%$S @"+ Long.toHexString(arg) + ">";
                            }
                            break;
                            
                        } else {
                            // substitute nothing
                            strBuf = null;
                        }
                        break;

                    default:
                        // mismatched format specifier type, replace w null
                        strBuf = null;
                        // Every conversion character in the pattern has a case above, so this
                        // branch is only reached if the pattern and the switch disagree.
                        assert(false);
                    }
                }
                
                if(strBuf != null) {
                    output+=strBuf;
                }            
                
                // The next search starts after the match plus any swallowed character.
                matchSearchLocation = fsMatcher.end() + skipChars;
            }
            
            output+=format.substring(matchSearchLocation);
            
        } catch (Exception e) {
            // Best effort: report what was formatted before the failure.
            po_output.text = "*** ERROR: " + output;
            // Too few arguments end in an out-of-bounds exception. The text formatted so far is
            // returned with an error prefix.
            po_output.numArgs = extractPtr;
            
            return po_output;
        }
        
        po_output.text = output;
        po_output.numArgs = extractPtr;
        return po_output;
    }
}
