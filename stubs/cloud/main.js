// Cloud code of the Parse stand-in: the two functions the app calls, computed from stored rows.

const EARTH_RADIUS_MILES = 3958.8;

function milesBetween(lat1, lon1, lat2, lon2) {
  const rad = Math.PI / 180;
  const dLat = (lat2 - lat1) * rad;
  const dLon = (lon2 - lon1) * rad;
  const a = Math.sin(dLat / 2) ** 2 + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin(dLon / 2) ** 2;
  return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
}

// The nearest shops within distanceFilter miles of (latitude, longitude), nearest first, at most
// requestedNumberOfShops of them.
Parse.Cloud.define('getShops', async (request) => {
  const { latitude, longitude, requestedNumberOfShops, distanceFilter } = request.params;
  const shops = await new Parse.Query('Shop').limit(10000).find({ useMasterKey: true });
  return shops
    .map((shop) => ({ shop, miles: milesBetween(latitude, longitude, shop.get('latitude'), shop.get('longitude')) }))
    .filter((entry) => entry.miles <= distanceFilter)
    .sort((a, b) => a.miles - b.miles)
    .slice(0, requestedNumberOfShops)
    .map((entry) => entry.shop);
});

// The holiday rows of one shop whose date (yyyy-MM-dd) lies from fromDate to toDate.
Parse.Cloud.define('getShopHolidayList', async (request) => {
  const { shopId, fromDate, toDate } = request.params;
  const query = new Parse.Query('Holiday');
  query.equalTo('shopId', shopId);
  query.greaterThanOrEqualTo('date', fromDate);
  query.lessThanOrEqualTo('date', toDate);
  query.ascending('date');
  return query.find({ useMasterKey: true });
});
