/*
 * Extracts at most three article headlines from an HTML page. Each card-like element supplies a
 * link and an h2 title, and it is kept only when the link is an https article URL on the expected
 * host with a numeric id; the first card for an id wins. The category falls back to "Nachrichten".
 */
package tv.fennerio.preview;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

final class B24HeadlineParser {
    static final class Headline {
        final String id;
        final String title;
        final String category;
        Headline(String id, String title, String category) {
            this.id = id;
            this.title = title;
            this.category = category;
        }
    }

    static List<Headline> parse(String html) {
        List<Headline> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The base URL lets absUrl resolve relative hrefs, so "?page=article&id=5" becomes an
        // absolute https URL on the expected host.
        for (Element card : Jsoup.parse(html, "https://lokalnews.example/").select(".news-card,.hf-slide,.hf-story")) {
            Element link = card.selectFirst("h2 a");
            if (link == null) link = card.selectFirst("a[href*=page=article]");
            Element heading = card.selectFirst("h2");
            if (link == null || heading == null) continue;
            try {
                URI uri = new URI(link.absUrl("href"));
                if (!"https".equals(uri.getScheme()) || !"lokalnews.example".equals(uri.getHost()) || uri.getUserInfo() != null || uri.getPort() != -1) continue;
                Map<String, String> query = new HashMap<>();
                // The raw query is split before decoding, so an encoded & or = inside a value
                // cannot break the pairs. Parts without "=" are dropped; for example,
                // page=article&id=42&x gives page and id only.
                for (String part : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) {
                    String[] pair = part.split("=", 2);
                    if (pair.length == 2) query.put(
                        URLDecoder.decode(pair[0], StandardCharsets.UTF_8.name()),
                        URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name())
                    );
                }
                String id = query.get("id");
                String title = heading.text().trim();
                // The id must have 1 to 18 digits and no leading zero, so it fits in a long.
                // seen.add returns false for a repeated id, which drops later cards for the same
                // article.
                if (!"article".equals(query.get("page")) || id == null || !id.matches("[1-9][0-9]{0,17}") || title.isEmpty() || !seen.add(id))
                    continue;
                Element cat = card.selectFirst(".category,.hf-slide-category,.hf-category");
                result.add(new Headline(id, title, cat == null ? "Nachrichten" : cat.text()));
                if (result.size() == 3) break;
            } catch (Exception ignored) {}
        }
        return result;
    }
}
