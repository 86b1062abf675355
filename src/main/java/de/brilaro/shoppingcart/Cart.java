package de.brilaro.shoppingcart;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

/**
 * The orders and properties of a shopping cart. A cart with a folder keeps its orders in
 * "cart.json" and its properties in "cart.cfg" there, written by {@link #commit()}.
 */
public class Cart {
	private static final String ORDERS = "cart.json";
	private static final String PROPERTIES = "cart.cfg";

	private final File mDir;
	private final List<Order> mOrders;
	private TypedMap mProperties;

	/**
	 * An empty cart that is not stored.
	 */
	public Cart() {
		mDir = null;
		mOrders = new ArrayList<>();
		mProperties = new TypedMap();
	}

	/**
	 * The cart stored in the folder (empty if nothing is stored yet).
	 */
	public Cart(File dir) throws IOException {
		mDir = dir;
		mOrders = new ArrayList<>();
		mProperties = new TypedMap(new File(dir, PROPERTIES));
		File orders = new File(dir, ORDERS);
		if (orders.exists()) {
			JSONArray arr = new JSONObject(new String(Files.readAllBytes(orders.toPath()), StandardCharsets.UTF_8)).getJSONArray("orders");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				mOrders.add(new Order(o.getString("contentId"), o.getInt("count")));
			}
		}
	}

	/**
	 * A copy with its own order list (of the same orders) and a copy of the properties, stored in
	 * the same folder.
	 */
	public Cart(Cart other) {
		mDir = other.mDir;
		mOrders = new ArrayList<>(other.mOrders);
		mProperties = TypedMap.copy(other.mProperties);
	}

	/**
	 * The live list of orders.
	 */
	public List<Order> getOrders() {
		return mOrders;
	}

	public TypedMap getProperties() {
		return mProperties;
	}

	public void setProperties(TypedMap properties) {
		mProperties = properties;
	}

	public void commit() throws IOException {
		if (mDir == null) {
			throw new IOException("this cart is not stored");
		}
		mDir.mkdirs();
		JSONArray arr = new JSONArray();
		for (Order o : mOrders) {
			arr.put(new JSONObject().put("contentId", o.getContentId()).put("count", o.getCount()));
		}
		File tmp = new File(mDir, ORDERS + ".tmp");
		Files.write(tmp.toPath(), new JSONObject().put("orders", arr).toString().getBytes(StandardCharsets.UTF_8));
		File target = new File(mDir, ORDERS);
		if (!tmp.renameTo(target)) {
			target.delete();
			if (!tmp.renameTo(target)) {
				throw new IOException("cannot write " + target);
			}
		}
		mProperties.commit();
	}
}
