package com.mimedex.common.util;

import com.mimedex.common.crypto.DataElement;
import com.mimedex.common.crypto.DataVector;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Some <i>meta</i>-functionality for dealing with Java resource files.<br><br>
 *
 */
public class ResourceUtils {
    /**
     * Field name given to lines that carry no key: blank lines, comments and lines without '='. A
     * real key spelled exactly EMPTY is handled the same way.
     */
    public final static String EMPTY="EMPTY";

    /**
     * Loads a <code>Resource</code> file, and writes it back in a tab-separated
     * format, stripped of comments, empty lines and extra spaces.
     *
     * @param is input stream
     * @param os output
     */
    public static void stripResource(InputStream is, OutputStream os)
            throws java.io.IOException {
        // Reads with the platform default charset. Closing this reader at the end also closes the
        // caller's input, and closing ps closes os.
        LineNumberReader    readStream = new LineNumberReader(
                                                new InputStreamReader(is));
        DataVector params = loadParamsFromStream(readStream);
        PrintStream ps = new PrintStream(os);
        for(int i=0;i<params.size();i++) {
            DataElement elem = params.getElementAt(i);
            // Keyless lines are dropped here, so blank lines and comments vanish. Each kept pair
            // becomes "key<TAB>value".
            if(!elem.getFieldName().equals(EMPTY)) {
                ps.print(elem.getFieldName());
                ps.print('\t');
                ps.println(elem.getFieldValue());
            }
        }
        readStream.close();
        ps.close();
    }

    /**
     * Returns the <code>DataElement</code> whose fieldname matches the one passed
     * in, ignoring case. Returns <code>null</code> if not found.
     */
    protected static DataElement getValue(String szKey, DataVector vector) {
        // Linear scan where the first match wins, so with duplicate keys only the first is ever
        // found. Merging costs one scan of the translation per original line.
        for(int i=0; i<vector.size();i++) {
            DataElement elem = vector.getElementAt(i);
            if(elem.getFieldName().equalsIgnoreCase(szKey)) {
                return elem;
            }
        }
        return null;
    }

    /**
     * Prints a single data record, and ends the line with a newline.
     */
    protected static void printRecord(DataElement elem, PrintStream ps,
                                      boolean bUseSpaces) {
        // A keyless line is printed as its value alone, so a blank line stays blank and a comment
        // is copied verbatim. Key "title" with value "Hi" gives "title = Hi" with spaces and
        // "title=Hi" without.
        if(!elem.getFieldName().equals(EMPTY)) {
            ps.print(elem.getFieldName());
            if(bUseSpaces)
                ps.print(" = ");
            else
                ps.print("=");
        }
        ps.println(elem.getFieldValue());
    }

    /**
     * Merges two resource files. It is assumed that the second file is a
     * <i>translated</i> version of the first, so all the keys from the
     * first object (treated as the <b>original version</b>), will be searched
     * for in the translated version. If not found, that line will be marked as
     * <code>szMissingLineTag</code> and the original value will be used
     * instead.<br>
     *
     * @param origParams the original resource file data
     * @param transParams the translated resource file data
     * @param outPS the output stream, for resulting data
     * @param szMissingLineTag the missing line tag, in case the <i>translated</i>
     * version does not contain the key from the <i>original</i> version.
     * @param bUseSpaces use spaces around the equal sign, i.e. ' = ' instead
     * of just '='
     */
    public static void mergeResources(DataVector origParams,
                                      DataVector transParams,
                                      PrintStream outPS,
                                      String szMissingLineTag,
                                      boolean bUseSpaces) {
        // scan the original list
        for(int i=0;i<origParams.size();i++) {
            // get a single keyword and value
            DataElement origElem = origParams.getElementAt(i);

            // Output follows the original's line order. Comments and blank lines come from the
            // original only, and keys found only in the translation are never written.
            if(origElem.getFieldName().equals(EMPTY)){
                // print the original line here
                printRecord(origElem, outPS, bUseSpaces);
                continue;
            }

            DataElement transElem = getValue(origElem.getFieldName(),
                                             transParams);
            // A found key is printed as spelled in the translation, which may differ in case from
            // the original.
            if(transElem != null) {
                // print the translated line here
                printRecord(transElem, outPS, bUseSpaces);
                continue;
            }

            // print the 'missing' line here
            outPS.print(szMissingLineTag);
            // The tag is printed directly before the record with no separator. Tag "#MISSING" with
            // key "title" gives "#MISSINGtitle = Hi", which a properties reader treats as a
            // comment. An empty tag leaves the original line unchanged.
            printRecord(origElem, outPS, bUseSpaces);
        }
    }

    /**
     * Merges two resource files. See {@link #mergeResources(DataVector,DataVector,PrintStream,String,boolean)}
     * for details.
     *
     * @param origStream the original resource file data
     * @param transStream the translated resource file data
     * @param outPS the output stream, for resulting data
     * @param szMissingLineTag the missing line tag, in case the <i>translated</i>
     * version does not contain the key from the <i>original</i> version.
     * @param bUseSpaces use spaces around the equal sign, i.e. ' = ' instead
     * of just '='
     */
    public static void mergeResources(InputStream origStream,
                                      InputStream transStream,
                                      PrintStream outPS,
                                      String szMissingLineTag,
                                      boolean bUseSpaces)
            throws java.io.IOException {
        LineNumberReader readStream = new LineNumberReader(
                            new InputStreamReader(origStream));
        DataVector origParams = loadParamsFromStream(readStream);
        // Both readers are closed, which also closes the caller's input streams; outPS is left
        // open.
        readStream.close();

		readStream = new LineNumberReader(
								 new InputStreamReader(transStream));
		DataVector transParams = loadParamsFromStream(readStream);
		readStream.close();

        mergeResources(origParams, transParams, outPS, szMissingLineTag,
                       bUseSpaces);
    }

       /**
		* Removes white space characters and tabs from the beginning of a string.
		*
		* @param szText the string
		* @return the new string, with no whitespace at the beginning
		*/
	protected static String trimBeginning(String szText) {
		// Starting at the length makes an all-blank string yield "". Only spaces and tabs count,
		// so "\t  x" gives "x" but other whitespace is kept.
		int nNonBlankIndex = szText.length();
		for(int i=0;i<szText.length();i++) {
			char c = szText.charAt(i);
			if(c == ' ' || c == '\t') {
				continue;
			}
			nNonBlankIndex = i;
			break;
		}
		return szText.substring(nNonBlankIndex, szText.length());
	}

    /**
     * Loads parameters from a given stream, without parsing the keys-values
     * for the {@link TextResource#getString(String) getString()} method. The keys
     * are trimmed and the values are stripped of leading spaces and tabs, but
     * they are otherwise left untouched.
     *
     * @param readStream the stream from which the data is read.
     */
	protected static DataVector loadParamsFromStream(LineNumberReader readStream)
											throws java.io.IOException {
		String buffer = "";
		DataVector vector = new DataVector();
        while (buffer != null) {
            buffer = readStream.readLine();
			if(buffer == null)
				break;

			// Comment detection runs after trimming, so an indented "#" line is still a comment.
			// Each physical line is one entry; lines ending in a backslash are not joined to the
			// next.
			buffer = trimBeginning(buffer);

			// empty line
			if(buffer.length() == 0) {
                // Blank lines are kept as keyless entries so that stripping can drop them and
                // merging can reproduce them in place.
                vector.add(new DataElement(EMPTY,""));
				continue;
			}

			if(buffer.charAt(0) == '#') // comment
			{
                // we want to preserve the comments
                vector.add(new DataElement(EMPTY,buffer));
                continue;
			}

			// The split happens at the first '=' only, so values may contain '='. "  a.b = x=y"
			// gives key "a.b" and value "x=y". The key is trimmed on both sides, the value only at
			// its start.
			int equalIndex = buffer.indexOf('=');
			// Lines with no '=', such as "key: value", are kept verbatim as keyless entries.
			if(equalIndex == -1) {
                vector.add(new DataElement(EMPTY,buffer));
				continue;
			}

			try {
				// we have a valid key-value pair
				vector.add(new DataElement( buffer.substring(0, equalIndex).trim(),
                                            trimBeginning((buffer.substring(equalIndex + 1, buffer.length())))));
			} catch(IndexOutOfBoundsException indexError){
				indexError.printStackTrace();
				System.out.println("ResourceUtils: "+indexError.getMessage());
			}
		}

        return vector;
	}

    /**
     * Displays usage information.
     */
    public static void usage() {
        System.out.println("Use as: java com.mimedex.common.util.ResourceUtils "+
                           	"-s <input_file> <output_file>");
		System.out.println( "        to strip the resource, i.e. to convert "+
						"it to a tab-separated format.\n\n");

        System.out.println("or java MergeRes "+
               	"-m <original_resource> <translated_resource> <output_file> "+
                 "(<missing_line_tag> <bUseSpaceAroundEqual>)");
        System.out.println("        to merge two resources. "+
             		"<missing_line_tag> is optional, it defaults to '#MISSING'. "+
        	"       \nIf you use 'EMPTY', no missing line tag will be used. "+
        	"        \nParameter 'bUseSpaceAroundEqual': "+
        	"use 'Y' to generate in ' = ' format, 'N' for '=' format.");
        }

	public static void main(String args[]) {
		// Any failure is printed and main then returns normally, so the exit status does not
		// signal errors.
		try {
			// Both modes need at least three arguments, and "-m" needs a fourth for the output
			// file.
			if(args.length < 3) {
                usage();
                return;
			}

			if(args[0].equalsIgnoreCase("-s")) {
				FileInputStream fis = new FileInputStream(args[1]);
				FileOutputStream fos = new FileOutputStream(args[2]);
                stripResource(fis, fos);
				return;
			}

            if(args[0].equalsIgnoreCase("-m")) {
                if(args.length < 4) {
                	usage();
                	return;
                }

                System.out.println(args[0]+'\t'+args[1]+'\t'+args[2]);

                // now call the merge thing
                FileInputStream fis = new FileInputStream(args[1]);
                FileInputStream transFis = new FileInputStream(args[2]);

                PrintStream ops = new PrintStream(new FileOutputStream(args[3]));
                String szMissingLineTag = "#MISSING";
                if(args.length >= 5) {
                    // we have the tag too
                    if (args[4].equalsIgnoreCase("EMPTY")) {
                        szMissingLineTag = "";
                    } else {
                        szMissingLineTag = args[4];
                    }
                }

                // Defaults to " = ". Any sixth argument other than Y or y selects "=".
                boolean bUseSpace = true;
                if(args.length >= 6) {
                    // we have the space flag here
                    if(args[5].equalsIgnoreCase("Y")) {
                        bUseSpace = true;
                    } else {
                        bUseSpace=false;
                    }
                }

                mergeResources(fis, transFis, ops, szMissingLineTag,
                               bUseSpace);

                fis.close();
                transFis.close();
                ops.close();
                return;
            }

            usage();
			return;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
