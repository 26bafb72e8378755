package brisabex.tools;

/**
 * This class defines tools that are often needed
 * to perform various tasks such as managing strings and
 * XML
 */
public class tools
{
    ///////////////////////////////////////////////////////
    // GetXMLContentForTag
    ///////////////////////////////////////////////////////
    /**
     * This method extracts the XML between the opening and
     * closing versions of the identified XML tag. Errors
     * are handled by returning an emtpy string
     * 
     * @param content The content to be searched as a string.
     * @param tag     The name of the tag to extract.
     * 
     * @return  The string captured between the opening and closing 
     * tags.
     */
    public static String GetXMLContentForTag(String content, String tag)
    {
        // validate the inputs
        if(content == null || content.length() == 0)
           return("");
        
        // now we want to parse the content looking for the
        // identified opening tag using a linear search
        do
        {
            // find the opening tag
            int index = content.indexOf("<"+tag);
            // Each pass searches only what is left after the previous match, so the loop always
            // ends.
            if(index < 0)
                return("");
            
            // advance over the opening tag characters
            index += (tag.length() + 1);
            content = content.substring(index);
            // content ending right after the name, as in a truncated document
            if(content.length() == 0)
                return("");
            
            // the next character should either be a >, a /
            // or a space termination. If not then we
            // need to continue to scan forward
            char c = content.charAt(0);
            // Only these characters may follow the name, so a longer tag such as "<tagx" that
            // merely starts with the name is skipped.
            if(c == '>' || c == ' ' || c == '\t' || c == '\n' ||
               c == '\r' || c == '/')
                break;
        }
        while(true);
        
        // we have moved past the opening tag so
        // we are at content. Now we have to
        // advance over the content (attributes)
        int cindex = content.indexOf(">");
        if(cindex < 0)
            return("");  // bad format
        // When '>' directly follows the name there is no character before it to check.
        if(cindex > 0)
        {
            // check that we do not have a self terminating tag
            char c = content.charAt(cindex-1);
            // A self-terminating tag such as "<tag/>" has no content.
            if(c == '/')
                return("");
        }
             
        // advance past the opening tag
        cindex++;
        
        // we need to find the element's own closing tag, so child elements stay in the result
        int eindex = content.indexOf("</" + tag + ">");
        if(eindex < 0)
            return("");  // bad format
        
        // now extract the content between cindex and eindex
        String result = content.substring(cindex, eindex);
        return(result);
    }
    
}
