// Stand-in for the game's gifting campaign server (a game's server is not rebuilt here): a small
// HTTP server on 127.0.0.1 with a free port. It answers "Campaigns/" with the campaigns it was
// given, serves their banners (solid-colour PNG placeholders) and answers "Gifting_Code/": a code
// it was given succeeds once with its reward, any other fails.
package com.nordanix.plugins.aads.gifting.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignServer {
    private static final int[] COLOURS = { 0x1565C0, 0x2E7D32, 0xC62828, 0xF9A825 };

    private final HttpServer server;
    private final JSONArray campaigns = new JSONArray();
    private final Map<String, byte[]> banners = new HashMap<String, byte[]>();
    private final Map<String, JSONObject> rewards = new HashMap<String, JSONObject>();

    public CampaignServer() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL with its trailing "/", as the code appends "Campaigns/" and "Gifting_Code/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** endTime in seconds; the banners are 300x100 and 600x200, one colour per campaign. */
    public synchronized void addCampaign(long id, String name, long endTime) throws Exception {
        JSONObject campaign = new JSONObject().put("id", id).put("name", name).put("endTime", endTime);
        for (String size : new String[] { "Small", "Large" }) {
            String path = "/banners/" + id + "-" + size.toLowerCase() + ".png";
            int scale = size.equals("Small") ? 1 : 2;
            banners.put(path, png(300 * scale, 100 * scale, COLOURS[(int) (id % COLOURS.length)]));
            campaign.put("image" + size, getUrl() + path.substring(1)).put("imageSize" + size, banners.get(path).length);
        }
        campaigns.put(campaign);
    }

    public synchronized void addCode(String code, String type, String amount) throws Exception {
        rewards.put(code, new JSONObject().put("type", type).put("amount", amount));
    }

    /** Whether the code is still there to be redeemed. */
    public synchronized boolean hasCode(String code) {
        return rewards.containsKey(code);
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        try {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            answer = answer(path, body);
        } catch (Exception e) {
            answer = null;
        }
        exchange.sendResponseHeaders(answer != null ? 200 : 404, answer != null ? answer.length : -1);
        if (answer != null) {
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    private synchronized byte[] answer(String path, String body) throws Exception {
        if (path.equals("/Campaigns/")) {
            return campaigns.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (path.equals("/Gifting_Code/")) {
            String code = new JSONObject(body).optString("code");
            JSONObject reward = rewards.remove(code);
            if (reward == null) {
                reward = new JSONObject().put("errorCode", 1).put("message", "Code " + code + " is not valid");
            }
            return reward.toString().getBytes(StandardCharsets.UTF_8);
        }
        return banners.get(path);
    }
}
