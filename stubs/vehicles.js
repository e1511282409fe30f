// Stand-in for the VIS vehicle service and the Edmunds vehicle API, answering the calls the app
// makes from one data file, data/vehicles.json. A vehicle marked edmundsOnly (and its VINs) is
// known to Edmunds alone, so the app's fallback paths run. VIS checks the NGP credentials.
// Usage: node vehicles.js (VEHICLES_PORT, NGP_USERNAME, NGP_PASSWORD from the environment).
const http = require('http');
const data = require('./data/vehicles.json');

const port = Number(process.env.VEHICLES_PORT || 8092);
const ngpUser = process.env.NGP_USERNAME || 'ngp-user';
const ngpPassword = process.env.NGP_PASSWORD || 'ngp-secret';

const same = (a, b) => String(a).toLowerCase() === String(b).toLowerCase();
const unique = (values) => [...new Set(values)];
const vehiclesFor = (edmunds, year, make, model) =>
  data.vehicles.filter((v) => (edmunds || !v.edmundsOnly) && (year === undefined || String(v.year) === String(year))
    && (make === undefined || same(v.make, make)) && (model === undefined || same(v.model, model)));
const visStyle = (s) => ({ Style: s.Style, FileID: s.FileID, VehicleNbr: s.VehicleNbr });

// VIS: each method takes the key/value parameters of the request.
const vis = {
  igetmakes: (p) => ({ Makes: unique(vehiclesFor(false, p.Year).map((v) => v.make)) }),
  igetmodels: (p) => ({ Models: unique(vehiclesFor(false, p.Year, p.Make).map((v) => v.model)) }),
  igetstyles: (p) => {
    const styles = vehiclesFor(false, p.Year, p.Make, p.Model).flatMap((v) => v.styles);
    return styles.length === 1 ? visStyle(styles[0]) : { Styles: styles.map(visStyle) };
  },
  igetvehicle: (p) => {
    for (const v of vehiclesFor(false)) {
      const s = v.styles.find((style) => String(style.VehicleNbr) === String(p.VehicleNbr));
      if (s) return { Year: v.year, Make: v.make, Model: v.model, Style: s.Style };
    }
    return { Request: 'No vehicle ' + p.VehicleNbr };
  },
  igetdecode: (p) => {
    const vin = data.vins[String(p.VIN).toUpperCase()];
    const v = vin && vehiclesFor(false, vin.year, vin.make, vin.model)[0];
    if (!v) return { Request: 'VIN ' + p.VIN + ' not decoded' };
    return { Year: v.year, Make: v.make, Model: v.model, ...visStyle(v.styles[vin.style]) };
  },
};

const edmundsStyle = (v, s) => ({
  id: s.edmundsId, name: s.Style, submodel: { niceName: s.submodel },
  categories: { vehicleStyle: s.vehicleStyle }, numOfDoors: String(s.doors),
  make: { name: v.make }, model: { name: v.model }, year: { year: v.year },
});

// Edmunds: answers a GET path (below /edmunds/) with its query, or null for not found.
function edmunds(parts, query) {
  if (parts[0] === 'makes') {
    const makes = unique(vehiclesFor(true, query.get('year')).map((v) => v.make));
    return { makes: makes.map((name) => ({ name })), makesCount: makes.length };
  }
  if (parts[0] === 'styles' && parts.length === 2) {
    for (const v of vehiclesFor(true)) {
      const s = v.styles.find((style) => String(style.edmundsId) === parts[1]);
      if (s) return edmundsStyle(v, s);
    }
    return null;
  }
  if (parts[0] === 'vins' && parts.length === 2) {
    const vin = data.vins[parts[1].toUpperCase()];
    const v = vin && vehiclesFor(true, vin.year, vin.make, vin.model)[0];
    if (!v) return null;
    const s = v.styles[vin.style];
    return { ...edmundsStyle(v, s), years: [{ year: v.year, styles: [{ id: s.edmundsId, name: s.Style }] }] };
  }
  if (parts.length === 2 && parts[1] === 'models') {
    const models = unique(vehiclesFor(true, query.get('year'), parts[0]).map((v) => v.model));
    return { models: models.map((name) => ({ name })), modelsCount: models.length };
  }
  if (parts.length === 4 && parts[3] === 'styles') {
    const vs = vehiclesFor(true, parts[2], parts[0], parts[1]);
    const styles = vs.flatMap((v) => v.styles.map((s) => edmundsStyle(v, s)));
    return { styles, stylesCount: styles.length };
  }
  return null;
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  if (req.method === 'GET' && parts[0] === 'edmunds') {
    const answer = edmunds(parts.slice(1), url.searchParams);
    return answer ? send(res, 200, answer) : send(res, 404, { error: 'not found' });
  }
  if (req.method === 'POST' && parts[0] === 'vis' && vis[parts[1]]) {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      let request;
      try {
        request = JSON.parse(body);
      } catch (e) {
        return send(res, 400, { Request: 'Unreadable request' });
      }
      if (request.Username !== ngpUser || request.Password !== ngpPassword)
        return send(res, 200, { Request: 'The NGP credentials were refused' });
      const params = {};
      for (const p of request.Params || []) params[p.key] = p.value;
      send(res, 200, vis[parts[1]](params));
    });
    return;
  }
  if (req.method === 'GET' && url.pathname === '/health') return send(res, 200, { ok: true });
  send(res, 404, { error: 'not found' });
}).listen(port, '127.0.0.1', () => console.log(`vehicles stand-in ready on http://localhost:${port}/`));
