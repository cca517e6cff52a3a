/*
 * Turns weather-service XML rooted at adc_Database into Weather and City lists using an
 * XmlPullParser. Each parse method walks the element tree with nested loops that read a start tag,
 * handle the names they know, pass the rest to skipUnknownTag, and then require the matching end
 * tag. As a result, a document that breaks this structure throws instead of returning partial
 * data. parseWeathers also works out the location's current date from GmtDiff, uses it to drop
 * past forecast days, and copies current conditions into today's entry.
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import mobi.callavex.ahome_test.utils.Utilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser
{
    /**
     * Called with the parser on a start tag; it advances to the end tag with the same name, or to
     * the end of the document, leaving the parser there for the caller's require check.
     */
    private static void skipUnknownTag(XmlPullParser parser) throws Exception
    {
        String tag = parser.getName();
        while (parser.next() > XmlPullParser.END_DOCUMENT)
        {
            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(tag))
            {
                break;
            }
        }
    }
    
    private static String getAttributeValue(XmlPullParser parser, String name)
    {
        // A missing attribute becomes "", so callers never get null; values are trimmed.
        String value = parser.getAttributeValue("", name);
        return value == null ? "" : value.trim();
    }

    public static List<Weather> parseWeathers(String body) throws Exception
    {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(body));
        
        List<Weather> result = new ArrayList<Weather>();
        
        // current is set once CurrentConditions is read; year, month and day stay 0 until GmtDiff
        // is read.
        Weather current = null;
        int year = 0;
        int month = 0;
        int day = 0;
        
        // The first tag must be the adc_Database start tag, or require throws.
        parser.nextTag();
        
        String start_tag = "adc_Database";
        parser.require(XmlPullParser.START_TAG, "", start_tag);
        
        // nextTag skips whitespace and returns END_TAG once a level's children are used up, which
        // ends the loop at the closing tag.
        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            String sub_tag = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", sub_tag);
            if ("GmtDiff".equals(sub_tag))
            {
                int daylightsavings = Utilities.getInt(getAttributeValue(parser, "DayLightSavings"));
                boolean daylight = daylightsavings == 1;
                int gmt = Utilities.getInt(parser.nextText().trim());
                // The current time is shifted by the GmtDiff hours, plus one hour when
                // DayLightSavings is 1, and then read in a GMT calendar. For example, GmtDiff -8
                // with DayLightSavings 1 moves the time back 7 hours.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                long time = System.currentTimeMillis();
                time += gmt * 1000 * 60 * 60;
                if (daylight)
                {
                    time += 1000 * 60 * 60;
                }
                
                calendar.setTimeInMillis(time);
                year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so 1 is added to compare it with the month parsed
                // from ObsDate.
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DATE);
            }
            else if ("CurrentConditions".equals(sub_tag))
            {
                // Only the fields read below are set; the others keep their Weather defaults.
                current = new Weather();
                
                while (parser.nextTag() == XmlPullParser.START_TAG)
                {
                    String sub_sub_tag = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", sub_sub_tag);
                    if ("Humidity".equals(sub_sub_tag))
                    {
                        current.humidity = parser.nextText().trim();
                    }
                    else if ("WeatherIcon".equals(sub_sub_tag))
                    {
                        current.iconId = Utilities.getInt(parser.nextText().trim());
                    }
                    else if ("WindSpeed".equals(sub_sub_tag))
                    {
                        current.windSpeed = parser.nextText().trim();
                    }
                    else if ("WindDirection".equals(sub_sub_tag))
                    {
                        current.windDirection = parser.nextText().trim();
                    }
                    else if ("WeatherText".equals(sub_sub_tag))
                    {
                        current.condition = parser.nextText().trim();
                    }
                    else
                    {
                        skipUnknownTag(parser);
                    }
                    
                    parser.require(XmlPullParser.END_TAG, "", sub_sub_tag);
                }
            }
            else if ("Forecast".equals(sub_tag))
            {
                while (parser.nextTag() == XmlPullParser.START_TAG)
                {
                    String sub_sub_tag = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", sub_sub_tag);
                    if ("day".equals(sub_sub_tag))
                    {
                        Weather info = new Weather();
                        
                        while (parser.nextTag() == XmlPullParser.START_TAG)
                        {
                            String node = parser.getName();
                            parser.require(XmlPullParser.START_TAG, "", node);
                            if ("ObsDate".equals(node))
                            {
                                info.date = parser.nextText().trim();
                            }
                            else if ("DayCode".equals(node))
                            {
                                info.dayOfWeek = parser.nextText().trim();
                            }
                            else if ("TXT_Short".equals(node))
                            {
                                info.condition = parser.nextText().trim();
                            }
                            else if ("WeatherIcon".equals(node))
                            {
                                info.iconId = Utilities.getInt(parser.nextText().trim());
                            }
                            else if ("High_Temperature".equals(node))
                            {
                                info.highTemp = Utilities.getInt(parser.nextText().trim());
                            }
                            else if ("Low_Temperature".equals(node))
                            {
                                info.lowTemp = Utilities.getInt(parser.nextText().trim());
                            }
                            else if ("WindSpeed".equals(node))
                            {
                                info.windSpeed = parser.nextText().trim();
                            }
                            else if ("WindDirection".equals(node))
                            {
                                info.windDirection = parser.nextText().trim();
                            }
                            else
                            {
                                skipUnknownTag(parser);
                            }
                            
                            parser.require(XmlPullParser.END_TAG, "", node);
                        }
                        
                        int y = 0;
                        int m = 0;
                        int d = 0;
                        
                        // ObsDate is read as month/day/year; any other shape leaves y, m and d at
                        // 0.
                        String[] part = info.date.split("/");
                        if (part != null && part.length == 3)
                        {
                            m = Utilities.getInt(part[0]);
                            d = Utilities.getInt(part[1]);
                            y = Utilities.getInt(part[2]);
                        }
                        
                        // Keeps days on or after the location date, which requires GmtDiff to come
                        // before Forecast in the document. Otherwise year, month and day are 0,
                        // every dated day passes and none counts as today. With a location date of
                        // month 3, day 10, year Y: 3/9/Y is dropped, 3/10/Y goes to the front and
                        // 3/11/Y is appended.
                        if (y > year || (y == year && m > month) || ((y == year && m == month) && d >= day))
                        {
                            if (day == d && month == m && year == y)
                            {
                                // Today's entry keeps its date, day code and temperatures but
                                // takes condition, wind, humidity and icon from CurrentConditions,
                                // which is used only if it appeared earlier in the document.
                                if (current != null)
                                {
                                    info.condition = current.condition;
                                    info.windDirection = current.windDirection;
                                    info.windSpeed = current.windSpeed;
                                    info.humidity = current.humidity;
                                    info.iconId = current.iconId;
                                }
                                
                                // Inserted at index 0 so it becomes today's entry for callers;
                                // later days keep their document order.
                                result.add(0, info);
                            }
                            else
                            {
                                result.add(info);
                            }
                        }
                    }
                    else
                    {
                        skipUnknownTag(parser);
                    }
                    
                    parser.require(XmlPullParser.END_TAG, "", sub_sub_tag);
                }
            }
            else
            {
                skipUnknownTag(parser);
            }
            
            parser.require(XmlPullParser.END_TAG, "", sub_tag);
        }

        // Requires the closing adc_Database tag, so a truncated response throws instead of
        // returning partial data.
        parser.require(XmlPullParser.END_TAG, "", "adc_Database");
        
        return result;
    }
    
    public static List<City> parseCityList(String body) throws Exception
    {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(body));
        
        List<City> result = new ArrayList<City>();
        
        // Moves to the first start tag, which must be adc_Database.
        parser.nextTag();
        
        String start_tag = "adc_Database";
        parser.require(XmlPullParser.START_TAG, "", start_tag);
        
        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            String sub_tag = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", sub_tag);
            if ("CityList".equals(sub_tag))
            {
                while (parser.nextTag() == XmlPullParser.START_TAG)
                {
                    String sub_sub_tag = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", sub_sub_tag);
                    if ("location".equals(sub_sub_tag))
                    {
                        City info = new City();
                        // The state attribute is stored in the country field.
                        info.name = getAttributeValue(parser, "city");
                        info.country = getAttributeValue(parser, "state");
                        info.zipcode = getAttributeValue(parser, "postal");
                        
                        // Moves from the location start tag to its end tag; this works only for a
                        // location with no child elements, which the require below checks.
                        parser.nextTag();// skip this tag
                        
                        result.add(info);
                    }
                    else
                    {
                        skipUnknownTag(parser);
                    }
                    
                    parser.require(XmlPullParser.END_TAG, "", sub_sub_tag);
                }
            }
            else
            {
                skipUnknownTag(parser);
            }
            
            parser.require(XmlPullParser.END_TAG, "", sub_tag);
        }

        parser.require(XmlPullParser.END_TAG, "", "adc_Database");
        
        return result;
    }
}
