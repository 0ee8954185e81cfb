import java.util.Vector;

public class SplitString 
{
	/**
	 * Splits message on ch. Text after the last separator is always added as the final token, so
	 * input without ch gives one element and a trailing separator gives an empty last token.
	 */
	public String[] Split(String message, char ch)
	{
		int pos = 0;
		Vector vector = new Vector();
		
		while(true)
		{
			pos = message.indexOf(ch);
			
			if(pos == -1)
			{
				break;
			}
			else if(message.startsWith("\""))
			{
				//Quoted token runs to the first quote after the first comma; the rest starts after
				//the separator that follows it
				int start = message.indexOf(',') + 1;
				String s2 = message.substring(start, message.length());
				int position = s2.indexOf('"');
				
				vector.addElement(message.substring(0, start + position + 1));
				message =  message.substring(Math.min(start + position + 2, message.length()), message.length());
			}
		  	else
		  	{
		  		vector.addElement(message.substring(0, pos));
				message =  message.substring(pos + 1, message.length());	
		  	}
		}
		
		vector.addElement(message);
		String[] tokens = new String[vector.size()];
        
		for (int i = 0; i < tokens.length; i++)
            tokens[i] = (String) vector.elementAt(i);      
        
        return (tokens); 
    }
}
