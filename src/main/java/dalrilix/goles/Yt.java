/*
 * Builds local HLS playlists for one live video. init reads a JSON text holding a videoid and a
 * sync array, finds the master playlist URL in the watch page (getHlsvp), lists its variants
 * (getStreams), picks the one whose height equals preferedRes, and reads the start of that
 * variant's media playlist to get a segment URL template (getTemplate). It then adds one segment
 * per sync entry and writes a media playlist plus a one-variant master playlist pointing to it,
 * returning the latter's path. Later addJson calls merge new sync entries into the same template
 * and rewrite the files. toJson and fromJson carry this state across instances; the network calls
 * block the calling thread.
 */
package dalrilix.goles;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to obtain hls urls from Youtube video ids
 */
public class Yt {

    /**
     * Cached once found, so getHlsvp fetches the watch page only while this is null.
     */
    public String hlsvp = null; // master playlist url
    public Yt.PlaylistTemplate pT=null;
    public String streamPath=null;
    public String streamPath2=null;
    private Context myContext;
    public boolean initialized=false;
    /**
     * Set to 1 whenever init ends without writing playlists.
     */
    public int initerror=0;
    /**
     * Only incremented, by addJson, so it counts every segment added since init; addJson uses it
     * to find where the second playlist starts.
     */
    public int newsegments=0;
    public int plsegments=0;
    /**
     * Tail of a random UUID used as a file name prefix, keeping this instance's playlist files
     * apart from others in the same directory.
     */
    String prefix;
    String jsonstring="";
    /**
     * getStreams and fromJson append to this list; neither clears it.
     */
    List<StreamDesc> streams = new ArrayList<StreamDesc>();
    /**
     * The chosen variant; only init sets it, and addJson writes files only while it is non-null.
     */
    StreamDesc  myStreamdesc=null;
    private boolean canstart=false;
    private String ytcode;
    public String plPath;


    /**
     * Compared with the height part of a variant's RESOLUTION value, e.g. 360 in 640x360.
     */
    private int preferedRes=360;




    public Yt(Context parent){
        myContext=parent;
        // A dashless UUID has 32 characters, so substring(18) keeps the last 14.
        prefix=UUID.randomUUID().toString().replaceAll("-", "").substring(18);

    }


    /**
     * pT must be set: if it is null the exception is caught and null is returned. streamPath2 and
     * myStreamdesc are not written.
     */
    public JSONObject toJson(){
        try{
            JSONObject obj = new JSONObject();
            obj.put("pT",pT.toJson());
            JSONArray jsonstreams = new JSONArray();
            for(int i=0;i<streams.size();i++){
                jsonstreams.put(streams.get(i).toJson());
            }
            obj.put("streams",jsonstreams);

            obj.put("plPath",plPath);
            obj.put("streamPath",streamPath);
            obj.put("preferedRes",preferedRes);
            obj.put("hlsvp",hlsvp);
            obj.put("ytcode",ytcode);
            obj.put("jsonstring",jsonstring);
            return obj;
        } catch (Exception e) {
         return null;
        }

    }

    /**
     * Keys are read in order, so a missing key stops the rest while fields read before it keep
     * their new values; streams are appended to the current list.
     */
    public void fromJson(JSONObject jsonObject){
        try{
            JSONObject pTjson=jsonObject.getJSONObject("pT");

            pT=new PlaylistTemplate();
            pT.fromJson(pTjson);
            JSONArray jsonArray=jsonObject.getJSONArray("streams");

            for(int k=0;k<jsonArray.length();k++){
                JSONObject jsonstream=jsonArray.getJSONObject(k);
                StreamDesc sd=new StreamDesc();
                sd.fromJson(jsonstream);
                streams.add(sd);
            }

            streamPath=jsonObject.getString("streamPath");
            plPath=jsonObject.getString("plPath");
            preferedRes=jsonObject.getInt("preferedRes");
            hlsvp=jsonObject.getString("hlsvp");
            ytcode=jsonObject.getString("ytcode");
            jsonstring=jsonObject.getString("jsonstring");


        }catch (Exception e){
            Log.d("ERROR",e.toString());

        }

    }
    /**
     * One variant of the master playlist: its RESOLUTION text, height, full EXT-X-STREAM-INF line
     * and the URL on the line after it.
     */
    public class StreamDesc{
        public String resolution;
        public String configline;
        public String vidurl;
        public int res;
        String firstline="#EXTM3U\n" +
                "#EXT-X-INDEPENDENT-SEGMENTS\n";

        /**
         * Builds a master playlist with this single variant, reusing its original attribute line
         * but pointing it at path, usually the saved local media playlist.
         */
        public String toString(String path){
            return firstline+configline+"\n"+path+"\n";
        }


        public JSONObject toJson(){
            try{
                JSONObject obj = new JSONObject();
                obj.put("resolution",resolution);
                obj.put("configline",configline);
                obj.put("vidurl",vidurl);
                obj.put("res",res);
                return obj;
            } catch (Exception e) {
                return null;
            }

        }

        /**
         * Errors are swallowed, leaving fields after the failing key at their defaults.
         */
        public void fromJson(JSONObject jsonObj){
            try{
                resolution=jsonObj.getString("resolution");
                configline=jsonObj.getString("configline");
                vidurl=jsonObj.getString("vidurl");
                res=jsonObj.getInt("res");

            }catch (Exception e){

            }
        }

    }
    public String initFromCfg(String jsonstring){
        return null;
    }

    public String init(String jsonstring){

        this.jsonstring=jsonstring;

        //fetching initial data;

        try {
            // A parse failure or missing videoid goes to the catch below, so init sets initerror
            // and returns null.
            JSONObject jObject=new JSONObject(jsonstring);
            // This ends up as the last stream examined, so the check after the loop hinges on pT,
            // which is set only when a stream of the preferred height exists.
            Yt.StreamDesc lastStream=null;
            ytcode=jObject.getString("videoid");

            // getHlsvp returns the cached URL when present; getStreams must run after it because
            // it reads this.hlsvp.
            if(getHlsvp(ytcode)==null || getStreams()==null){
                //failed initializing hlsvp
            }else{
                //finished initial data fetch. now, prepare initial playlist.


                for (int i=0;i<streams.size();i++){
                    Yt.StreamDesc tStream = streams.get(i);
                    lastStream=tStream;

                    // Only the first variant of the preferred height is used; the loop breaks
                    // after it even when no template could be built.
                    if(tStream.res==this.preferedRes){
                        myStreamdesc=lastStream;
                        pT=getTemplate(lastStream);
                        if(pT!=null){

                            // Entries are walked from last to first: with 3 entries, j=0,1,2 reads
                            // indexes 2,1,0, so segments are added in reverse array order. An
                            // entry with no clen for the preferred height adds nothing, and a
                            // malformed entry is logged and skipped without stopping the rest.
                            JSONArray jArray=jObject.getJSONArray("sync");
                            for(int j=0;j<jArray.length();j++){
                                try{
                                    JSONObject oneObject = jArray.getJSONObject(jArray.length()-1-j);
                                    //each sync entry lists a clen per resolution; pick the preferred one
                                    JSONArray clens=oneObject.getJSONArray("clen");
                                    for(int k=0;k<clens.length();k++){
                                        JSONObject oclen=clens.getJSONObject(k);
                                        if(oclen.getInt("res")==this.preferedRes){
                                            // Arguments are sq, lmt, the clen value for this
                                            // height, and dur; sq becomes the segment id.
                                            pT.addSegment(new Yt.PlaylistSegment(oneObject.getString("sq"),oneObject.getString("lmt"),oclen.getString("val"),oneObject.getString("dur")));
                                            break;
                                        }
                                    }
                                }catch(JSONException e){
                                    Log.e("MOVIDA",e.toString());
                                }
                            }

                        }

                        break;
                    }

                }
            }

            // plPath is saved first because the stream playlist written next embeds that path.
            if(pT!=null && lastStream!=null){
                plsegments=pT.segments.size();
                this.plPath = save(prefix+"p.m3u8",pT.toString().getBytes()); //save new playlist
                this.streamPath = save(prefix+".m3u8",lastStream.toString(plPath).getBytes()); //save stream playlist pointing to it
                initialized=true;
                return streamPath;
            }

        } catch (Exception e) {
            Log.e("incoming",e.toString());
        }

        initerror=1;
        return null;

    }

    public String startIn(){

     return null;
    }

    /**
     * Until a template exists, the text is treated as the first payload and passed to init;
     * afterwards only its sync entries are used.
     */
    public String addJson(String jsonstring){
        if(this.pT==null){
            return this.init(jsonstring);
        }else{
            try{
                JSONObject jObject=new JSONObject(jsonstring);
                JSONArray jArray=jObject.getJSONArray("sync");
                for(int j=0;j<jArray.length();j++){
                    JSONObject oneObject = jArray.getJSONObject(jArray.length()-1-j);
                    // Entries whose sq is already in the playlist are skipped, so repeated
                    // payloads add only new segments; hasSegment scans the whole list each time.
                    if(pT.hasSegment(oneObject.getString("sq"))){continue;}
                    //each sync entry lists a clen per resolution; pick the preferred one
                    JSONArray clens=oneObject.getJSONArray("clen");
                    for(int k=0;k<clens.length();k++){
                        JSONObject oclen=clens.getJSONObject(k);
                        if(oclen.getInt("res")==this.preferedRes){
                            pT.addSegment(new Yt.PlaylistSegment(oneObject.getString("sq"),oneObject.getString("lmt"),oclen.getString("val"),oneObject.getString("dur")));
                            newsegments++;
                            break;
                        }
                    }
                }
            }catch(JSONException e){
                // The try wraps the whole loop, so here one malformed entry ends processing of the
                // remaining ones, unlike init.
                Log.e("MOVIDA",e.toString());
            }


            if(pT!=null && myStreamdesc!=null){
                plsegments=pT.segments.size();
                this.plPath = save(prefix+"p.m3u8",pT.toString().getBytes()); //save new playlist
                this.streamPath = save(prefix+".m3u8",myStreamdesc.toString(plPath).getBytes()); //save stream playlist pointing to it

                //second playlist holding only the newly added segments
                String plPath2 = save(prefix+"2p.m3u8",pT.toString((plsegments-newsegments)).getBytes());
                this.streamPath2 = save(prefix+"2.m3u8",myStreamdesc.toString(plPath2).getBytes());
                initialized=true;
                return streamPath;
            }

            return null;
        }
    }


    /**
     * Reruns init on the stored text, e.g. the one restored by fromJson.
     */
    public String init(){

        return init(jsonstring);

    }

    /**
     * Returns the cached URL or scrapes it once; yields null when the key is not found or the
     * fetch or parse fails.
     */
    String getHlsvp(String ytcode){
        String res=null;
        if(this.hlsvp!=null){
            res=this.hlsvp;
        }else{
            try{
                byte[] rawres=this.get_res("https://www.youtube.com/watch?v="+ytcode);
                String html=new String(rawres,"UTF-8");
                int ix=html.indexOf("hlsvp");
                // A key at index 0 is treated as absent, since the test is greater than 0.
                if(ix>0){
                    int ax=html.indexOf("m3u8");
                    // Takes from 7 characters past the key start to one character past the first
                    // m3u8, meant to cover the quoted URL; wrapping it as a JSON value lets the
                    // parser drop the quotes and decode escapes.
                    String masterhls =html.substring((ix+7),(ax+5));
                    String json_str="{ url:"+masterhls+"}";
                    JSONObject obj = new JSONObject(json_str);

                    this.hlsvp=obj.getString("url");
                    res=this.hlsvp;
                }
            }
            catch (Exception e){
                Log.e("MOVIDA",e.toString());
            }
        }
        return res;
    }
    /**
     * Returns the shared streams list, or null if anything throws, including a null fetch result
     * or a variant line with no line after it.
     */
    List<Yt.StreamDesc> getStreams(){
        List<Yt.StreamDesc> res=null;
        try{
            byte[] rawres=this.get_res(this.hlsvp);
            String html=new String(rawres,"UTF-8");
            String[] lines= html.split("\n");
            for(int x=0;x<lines.length;x++){
                int ac=lines[x].indexOf("RESOLUTION=");
                // Only lines where RESOLUTION= sits past index 50 count as variant lines.
                if(ac>50){ //media stream
                    int bc=lines[x].indexOf("CLOSED-");
                    if(bc>0){
                        Yt.StreamDesc stream = new Yt.StreamDesc();
                        // For RESOLUTION=640x360,CLOSED-CAPTIONS this yields 640x360, and res
                        // below becomes 360.
                        stream.resolution=lines[x].substring((ac+11),(bc-1)); //(-1) skips the separator before CLOSED-
                        String[] temp = stream.resolution.split("x");
                        stream.res=Integer.parseInt(temp[1]);
                        stream.configline=lines[x];
                        stream.vidurl=lines[x+1];
                        //a 240p stream listed first is skipped
                        if(this.streams.size()!=0 || (stream.res!=240)){
                            streams.add(stream);
                        }

                    }
                }


            }
            res=streams;



        } catch (Exception e) {
            res=null;
         Log.e("MOVIDA",e.toString());

        }
        return res;
    }

    /**
     * Reads only the first bytes of the media playlist and splits the first line containing http:
     * urlStart runs up to and including /sq/, urlEnd from /file/ up to &lmt=. Segment URLs are
     * rebuilt as urlStart, sq, urlEnd and the lmt, clen and dur query parts; null if no line
     * matches or anything throws.
     */
    PlaylistTemplate getTemplate(StreamDesc streamDesc){
        PlaylistTemplate res=null;
        try{
            // The Range header below asks for bytes 0 to 2047 inclusive, 2048 bytes at most.
            byte[] rawres=this.get_res(streamDesc.vidurl,2047);
            String html=new String(rawres,"UTF-8");
            String[] lines= html.split("\n");
            for(int x=0;x<lines.length;x++){
                if (lines[x].contains("http")) {
                    res=new Yt.PlaylistTemplate(lines[x].substring(0,lines[x].indexOf("/sq/")+4),lines[x].substring(lines[x].indexOf("/file/"),lines[x].indexOf("&lmt=")));
                    break;
                }
            }
        } catch (Exception e) {
            res=null;
            Log.e("MOVIDA",e.toString());

        }
        return res;
    }


    /**
     * Sends a Range header from 0 to len inclusive; a server may ignore it and return the whole
     * body. Returns null for a null or empty URL or any failure, which makes callers that decode
     * the result throw into their own catch.
     */
    public byte[] get_res(String URL,int len) {
        if(URL!=null && URL.length()>0){
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
            HttpGet request = new HttpGet(URL);
            request.addHeader("Range","bytes=0-"+String.valueOf(len));
            try {
                HttpResponse response = client.execute(request);
                return EntityUtils.toByteArray(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    public byte[] get_res(String URL) {
        if(URL!=null && URL.length()>0){
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
            HttpGet request = new HttpGet(URL);
            try {
                HttpResponse response = client.execute(request);
                return EntityUtils.toByteArray(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes the bytes to the app's data directory, replacing any file of that name, and returns
     * the full path, or an empty string on failure.
     */
    public String save(String filename,byte toSave[])
    {
        try
        {

            String basepath="";
            // SDK_INT is widened to double for this test, so only versions up to 4 take the fixed
            // path.
            if(Build.VERSION.SDK_INT<4.2){
                basepath="/data/data/" + myContext.getPackageName() + "/";
            }
            else{
                basepath= myContext.getApplicationInfo().dataDir+"/";
            }
            File file = new File(basepath+filename);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(toSave, 0, toSave.length);
            } finally {
                fos.close();
            }
            return basepath+filename;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";

    }
    class PlaylistSegment{
        String id;
        String lmt;
        String clen;
        String dur;
        /**
         * The segment's sq is stored as its id.
         */
        public PlaylistSegment(String sq,String lmt,String clen,String dur){
            id=sq;
            this.lmt=lmt;
            this.clen=clen;
            this.dur=dur;
        }
        public PlaylistSegment(){
        }

        public boolean hasId(String sq){
            if(id.equals(sq)){
                return true;
            }
            return false;
        }
        /**
         * Pads dur with zeros to 8 characters, adding a point when none exists: 5 becomes 5.000000
         * and 4.9 becomes 4.900000. The added point stays in dur, and a value longer than 8
         * characters throws.
         */
        String dur8(){
            String zeros="00000000";
            if(dur.indexOf(".")<0){
                dur+=".";
            }
            return dur+zeros.substring(0,8-dur.length());

        }
        public JSONObject toJson(){
            try{
                JSONObject obj = new JSONObject();
                obj.put("id",id);
                obj.put("lmt",lmt);
                obj.put("clen",clen);
                obj.put("dur",dur);
                return obj;
            } catch (Exception e) {
                return null;
            }

        }

        public void fromJson(JSONObject jsonObj){
            try{
                id=jsonObj.getString("id");
                lmt=jsonObj.getString("lmt");
                clen=jsonObj.getString("clen");
                dur=jsonObj.getString("dur");

            }catch (Exception e){

            }
        }




    }
    /**
     * Segment list plus the URL template from getTemplate; rendered with a fixed header and an
     * end-list tag, so every written playlist is a closed list.
     */
    class PlaylistTemplate{
        String header="#EXTM3U\n" +
                "#EXT-X-VERSION:3\n" +
                "#EXT-X-TARGETDURATION:5\n" +
                "#EXT-X-MEDIA-SEQUENCE:0\n";

        String urlinfStart="#EXTINF:";
        String urlinfEnd=",\n";
        String urlStart;
        String urlEnd;
        String endlist="#EXT-X-ENDLIST\n";
        List<Yt.PlaylistSegment> segments = new ArrayList<Yt.PlaylistSegment>();


        public PlaylistTemplate(){

        }
        public PlaylistTemplate(String start,String end){
            urlStart=start;
            urlEnd=end;

        }
        public boolean hasSegment(String sq){
            boolean res=false;
            for(int i=0;i<segments.size();i++){
                if(segments.get(i).hasId(sq)){
                    res=true;
                    break;
                }
            }
            return res;
        }

        public void addSegment(Yt.PlaylistSegment segment){
            segments.add(segment);
        }

        public JSONObject toJson(){
            try{
                JSONObject obj = new JSONObject();
                obj.put("urlStart",urlStart);
                obj.put("urlEnd",urlEnd);
                JSONArray jsonArray = new JSONArray();
                for(int i=0;i<segments.size();i++){
                    jsonArray.put(segments.get(i).toJson());
                }
                obj.put("segments",jsonArray);
                return obj;
            } catch (Exception e) {
                return null;
            }

        }

        /**
         * Segments are appended to the current list; errors are swallowed, keeping whatever was
         * read before them.
         */
        public void fromJson(JSONObject jsonObj){
            try{
                urlStart=jsonObj.getString("urlStart");
                urlEnd=jsonObj.getString("urlEnd");
                JSONArray jsonArray=jsonObj.getJSONArray("segments");

                for(int k=0;k<jsonArray.length();k++){
                    JSONObject jsonsegment=jsonArray.getJSONObject(k);
                    PlaylistSegment sg=new PlaylistSegment();
                    sg.fromJson(jsonsegment);
                    segments.add(sg);
                }
            }catch (Exception e){

            }
        }


        /**
         * Renders segments from index start on; a start at or beyond the size yields only the
         * header and end tag. Each entry is an EXTINF line with the padded duration and a URL
         * built from the template.
         */
        public String toString(int start){
            String res=this.header;
            for(int i=start;i<this.segments.size();i++){
                Yt.PlaylistSegment tSegment=this.segments.get(i);
                res+=this.urlinfStart+tSegment.dur8()+urlinfEnd+this.urlStart+tSegment.id+this.urlEnd+"&lmt="+tSegment.lmt+"&clen="+tSegment.clen+"&dur="+tSegment.dur+"\n";
            }
            res+=this.endlist;
            return res;
        }

        public String toString(){
            return this.toString(0);
        }

        /**
         * Same URLs as toString, one per segment in list order, without playlist tags.
         */
        public String[] toUris(){
            String[] res=new String[this.segments.size()];
            for(int i=0;i<segments.size();i++){
                Yt.PlaylistSegment tSegment=this.segments.get(i);
                res[i]=this.urlStart+tSegment.id+this.urlEnd+"&lmt="+tSegment.lmt+"&clen="+tSegment.clen+"&dur="+tSegment.dur;
            }
            return res;
        }








    }

}
