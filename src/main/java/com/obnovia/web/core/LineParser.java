/*
 * Splits configuration lines into words the way the OpenVPN console client does, and escape
 * applies the matching quoting in reverse. parseLine is a character state machine that skips
 * whitespace, then reads an unquoted, double-quoted or single-quoted word and closes it on
 * whitespace or the matching quote. A backslash outside single quotes escapes the character after
 * it. After a line is split, checkInlineTag can take in the following lines of an inline <tag>
 * block from the same reader, and getKey and getArg turn the words into an option name and its
 * joined arguments.
 */
package com.obnovia.web.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Implementation of unquoting algorithm similar to OpenVPN console client implementation.
 *
 */
class LineParser {

	static String escape(String unescaped)
    {
        String escapedString = null;
        if(unescaped == null) {
            return null;
        } 
        else {
            escapedString = unescaped.replace("\\", "\\\\");
            escapedString = escapedString.replace("\"", "\\\"");
            escapedString = escapedString.replace("\n", "\\n");
            // Quotes the result when escaping changed anything or the text holds a space or '#',
            // so a b becomes "a b" while plain text stays bare.
            if( !escapedString.equals(unescaped) || escapedString.contains(" ") || escapedString.contains("#") ) {
            	escapedString = "\"" + escapedString + "\"";
            }
        }
		return escapedString;
    }

	class ConfigParseErrorException extends Exception {
		private static final long serialVersionUID = -4133332810347023681L;
		
		public ConfigParseErrorException(String string) {
			super(string);
		}
	}
	
	enum lineState {
		initial,
		readin_single_quote,
		reading_quoted,
		reading_unquoted,
		done
	}
	
	/**
	 * Takes unquoted line and splits into the parts which are delimited by space.
	 * 
	 * Apostrophes and quotes are understood. Backslash is the escape char, line separators in the body are not supported
	 * @param line unquoted line
	 * @throws ConfigParseErrorException
	 */
	static Vector<String> parseLine(String line) throws ConfigParseErrorException {
		lineState state = lineState.initial;
		char out = 0;
		boolean backslash = false;
		char in;
		String currentarg = "";
		Vector<String> parameters = new Vector<String>();
		
		if( line.length() == 0 ) {
			return parameters;
		}
			
		// the position just past the end is read as 0 so that the last parameter gets closed
		for( int pos = 0; pos <= line.length();  pos++) {
			if( pos < line.length()) {
				in = line.charAt(pos);
			}
			else {
				in = 0;
			}
			
			// The backslash itself is never stored; the flag makes the next character literal, so
			// it cannot end a word or open a quote, while inside single quotes a backslash is an
			// ordinary character.
			if( !backslash && in == '\\' && state != lineState.readin_single_quote) {
				backslash = true;
				continue;
			}
				
			if( state == lineState.initial) {
				if( !space(in)) {
					// A ';' or '#' where a word would start ends the line, so a b # c gives only a
					// and b.
					if( in == ';' || in == '#') {// comment
						return parameters;
					}
					else if (!backslash && in=='"') {
						state = lineState.reading_quoted;
					}
					else if( !backslash && in=='\'') {
						state = lineState.readin_single_quote;
					}
					else { // everything else goes into parameter
						out = in;
						state = lineState.reading_unquoted;
					}
				}
			}
			else if( state == lineState.reading_unquoted ) {
				if( !backslash && space(in)) {
					state = lineState.done;
				}
				else {
					out = in;
				}
			}
			else if( state == lineState.reading_quoted ) {
				if( !backslash && in == '"') {
					state = lineState.done;
				}
				else {
					out = in;
				}
			}
			else if( state == lineState.readin_single_quote) {
				if( in == '\'') {
					state = lineState.done;
				}
				else {
					out = in;
				}
			}
			
			// The closing quote or space is never added because out is reset to 0 here, before the
			// append below.
			if( state == lineState.done) { // Choose next state after adding the Parameter
				state = lineState.initial;
				parameters.add(currentarg);
				currentarg ="";
				out = 0;
			}
			
			if( backslash ) {
				// After a backslash only a backslash, a double quote, whitespace or the end of the
				// line may follow; for example \x inside a word throws.
				if (out == 0 || out == '\\' || out == '"' || space(out)) {
					// o.k.
				} else {
					throw (new LineParser().new ConfigParseErrorException("Options warning: Bad backslash ('\\') usage"));
				}
			}
			backslash =false;
			
			if( out !=0 ) {
				currentarg += out;
			}
		}
		
		return parameters;
	}
	
	static void checkInlineTag(Vector<String> args, BufferedReader br) throws IOException, ConfigParseErrorException
    {
        // args must not be empty; both callers skip lines that give no words before calling this.
        String arg0 = args.get(0);

        // For <ca>, lines up to the exact line </ca> are collected, each ending in a newline, and
        // args becomes [ca, collected text]; running out of input first throws.
        if (arg0.startsWith("<") && arg0.endsWith(">")) {
            String argname = arg0.substring(1, arg0.length() - 1);
            String inline = "";
            String endtag = String.format("</%s>", argname);
            String line;

            while (true) {

                line = br.readLine();
                if (line == null) {
                    throw (new LineParser().new ConfigParseErrorException(String.format("No endtag </%s> for starttag <%s> found", argname, argname)));
                }

                if (line.equals(endtag)) {
                    break;
                } else {
                    inline += line + "\n";
                }
            }
            args.clear();
            args.add(argname);
            args.add(inline);
        }
    }

    private static boolean space(char c)
    {
        // Treating the 0 read past the end as whitespace is what closes a trailing unquoted word.
        return Character.isWhitespace(c) || c == 0;
    }

    static String getKey(Vector<String> arg)
    {
        String val = "";
        try {
            // Vector.get throws ArrayIndexOutOfBoundsException for a missing index, so an empty
            // list gives "".
            val =  arg.get(0);
        } catch (ArrayIndexOutOfBoundsException ae) {
        }

        return val;
    }

    static String getArg(Vector<String> arg)
    {
        String val="";
        try {
            // Joins the second and later words with single spaces, so [remote, host, 1194] gives
            // "host 1194"; with fewer than two words the result stays "".
            val = arg.get(1);
	        for (int i = 2; i < arg.size(); i++) {
	            val += " " +arg.get(i);
	        }
        } catch (ArrayIndexOutOfBoundsException ae) {
        }

        return val;
    }

}
