/* Stand-in for the host server's API, which can't be had here. */
package com.inet.htmlengine.api.markdown;

import com.vladsch.flexmark.html2md.converter.FlexmarkHtmlConverter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Turns an HTML page into markdown with jsoup and flexmark, collects its links, and splits the
 * markdown into chunks. A token is counted as one word (a run of characters between white space).
 */
public class Html2MarkDown {

    private final URI base;

    private final Set<String> links;

    private String markdown = "";

    /**
     * @param base the URL of the page, against which relative links are resolved
     * @param links gets every link of the page as an absolute URL
     */
    public Html2MarkDown( URI base, Set<String> links ) {
        this.base = base;
        this.links = links;
    }

    /**
     * Parses the page, collects its links and turns it into markdown.
     * @param in the page
     * @param charset the charset of the page, null to take the page's own
     * @throws IOException if the page can't be read
     */
    public void convert( InputStream in, String charset ) throws IOException {
        Document doc = Jsoup.parse( in, charset, base.toString() );
        for( Element link : doc.select( "a[href]" ) ) {
            String url = link.absUrl( "href" );
            if( !url.isEmpty() ) {
                links.add( url );
            }
        }
        doc.select( "script, style, noscript, template" ).remove();
        markdown = FlexmarkHtmlConverter.builder().build().convert( doc.body() ).trim();
    }

    /**
     * Splits the markdown at paragraph and heading boundaries, and a paragraph that is too large at
     * word boundaries.
     * @param maxTokens the most words of a chunk
     * @param maxBytes the most UTF-8 bytes of a chunk
     * @return the chunks, none passing either limit
     */
    public List<String> getChunks( int maxTokens, int maxBytes ) {
        List<String> chunks = new ArrayList<>();
        StringBuilder chunk = new StringBuilder();
        int tokens = 0;
        for( String block : markdown.split( "\\n\\s*\\n|\\n(?=#)" ) ) {
            block = block.trim();
            if( block.isEmpty() ) {
                continue;
            }
            int blockTokens = countTokens( block );
            if( chunk.length() > 0 && (tokens + blockTokens > maxTokens || bytes( chunk + "\n\n" + block ) > maxBytes) ) {
                chunks.add( chunk.toString() );
                chunk.setLength( 0 );
                tokens = 0;
            }
            if( blockTokens > maxTokens || bytes( block ) > maxBytes ) {
                splitWords( block, maxTokens, maxBytes, chunks );
                continue;
            }
            chunk.append( chunk.length() > 0 ? "\n\n" : "" ).append( block );
            tokens += blockTokens;
        }
        if( chunk.length() > 0 ) {
            chunks.add( chunk.toString() );
        }
        return chunks;
    }

    /**
     * Splits a block that passes a limit at word boundaries; a single word that passes the byte limit
     * is cut.
     */
    private static void splitWords( String block, int maxTokens, int maxBytes, List<String> chunks ) {
        StringBuilder chunk = new StringBuilder();
        int tokens = 0;
        for( String word : block.split( "\\s+" ) ) {
            while( bytes( word ) > maxBytes ) {
                int end = maxBytes / 4;
                chunks.add( word.substring( 0, end ) );
                word = word.substring( end );
            }
            if( chunk.length() > 0 && (tokens == maxTokens || bytes( chunk + " " + word ) > maxBytes) ) {
                chunks.add( chunk.toString() );
                chunk.setLength( 0 );
                tokens = 0;
            }
            chunk.append( chunk.length() > 0 ? " " : "" ).append( word );
            tokens++;
        }
        if( chunk.length() > 0 ) {
            chunks.add( chunk.toString() );
        }
    }

    private static int countTokens( String text ) {
        return text.split( "\\s+" ).length;
    }

    private static int bytes( String text ) {
        return text.getBytes( StandardCharsets.UTF_8 ).length;
    }
}
