import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.scmc.im.webapi.InvReserveCreateApiService;

/**
 * Host example, doing the platform's part: calls the plug-in with a request file and prints its ApiResult.
 */
public class WebApiHost {
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
        Map<String, Object> params = mapper.readValue(new File(args[0]), LinkedHashMap.class);
        System.out.println(mapper.writeValueAsString(new InvReserveCreateApiService().doCustomService(params)));
    }
}
