// Stand-in for the repair-order SOAP 1.1 service (Authenticate, FindRO, GetRODetails,
// GetShopInfo), answering from data/repair-orders.json in the shape the app's
// AWWebServiceUtility reads. It refuses a wrong app token or password, and calls without a token
// that Authenticate gave. It also serves the placeholder photos that its answers (and the shop
// rows of the Parse seed) point at, under /photos/.
// Usage: node repair-orders.js (REPAIR_ORDERS_PORT from the environment).
const http = require('http');
const crypto = require('crypto');
const data = require('./data/repair-orders.json');
const placeholderPng = require('./placeholder-png');

const port = Number(process.env.REPAIR_ORDERS_PORT || 8093);
const NS = 'http://tempuri.org/';
const tokens = new Set();

// A small reader for the envelopes the app sends: elements, text and attributes, no more.
function parseXml(text) {
  const root = { name: '#root', children: [], text: '' };
  const stack = [root];
  const re = /<(\/?)([\w:.-]+)([^>]*?)(\/?)>|([^<]+)/g;
  let m;
  while ((m = re.exec(text))) {
    const top = stack[stack.length - 1];
    if (m[5] !== undefined) {
      top.text += m[5].replace(/&lt;/g, '<').replace(/&gt;/g, '>').replace(/&quot;/g, '"').replace(/&amp;/g, '&');
    } else if (m[2].startsWith('?') || m[2].startsWith('!')) {
      continue;
    } else if (m[1]) {
      stack.pop();
    } else {
      const node = { name: m[2].replace(/^[\w.-]+:/, ''), children: [], text: '' };
      top.children.push(node);
      if (!m[4] && !m[3].trim().endsWith('/')) stack.push(node);
    }
  }
  return root;
}

const child = (node, name) => node && node.children.find((c) => c.name === name);
const textOf = (node, name) => (child(node, name) ? child(node, name).text.trim() : '');
const escape = (s) => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');

// Renders {Name: value} trees as XML; arrays repeat their element, strings become text.
function xml(tree) {
  return Object.entries(tree).map(([name, value]) => {
    if (Array.isArray(value)) return value.map((item) => xml({ [name]: item })).join('');
    if (value !== null && typeof value === 'object') return `<${name}>${xml(value)}</${name}>`;
    return `<${name}>${escape(value)}</${name}>`;
  }).join('');
}

const envelope = (body) => '<?xml version="1.0" encoding="utf-8"?>'
  + '<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>'
  + body + '</soap:Body></soap:Envelope>';

class Fault extends Error {}

// The search parameters of a request, as {Type: Value}.
function searchParameters(requestNode) {
  const params = {};
  const walk = (node) => {
    if (node.name === 'SearchParameter') params[textOf(node, 'Type')] = textOf(node, 'Value');
    node.children.forEach(walk);
  };
  walk(requestNode);
  return params;
}

const contact = (type, value) => ({ Type: type, Value: value });
// Phones compare by their digits, a leading country code 1 aside: "(316) 555-0201" is 3165550201.
const digits = (phone) => String(phone || '').replace(/\D/g, '').replace(/^1(\d{10})$/, '$1');
const shopById = (id) => data.shops.find((s) => s.id === id);

const methods = {
  Authenticate(req) {
    if (textOf(req, 'AppToken') !== data.appToken || textOf(req, 'AppPassword') !== data.appPassword)
      throw new Fault('The application token or password was refused');
    const token = crypto.randomBytes(12).toString('hex');
    tokens.add(token);
    return { AuthToken: token, LoggedIn: 'true' };
  },
  FindRO(req) {
    const phone = searchParameters(req).OwnerPhone;
    if (textOf(child(req, 'RORequest'), 'OrgID') !== data.orgId) throw new Fault('Unknown organisation');
    const owner = data.owners.find((o) => digits(o.phone) === digits(phone));
    const ros = (owner ? owner.orders : []).map((id) => {
      const order = data.orders[id];
      return {
        ID: id, ClaimNumber: order.claimNumber, ShopName: shopById(order.shop).name,
        VehicleMake: order.make, VehicleModel: order.model, VehicleYear: order.year, VehicleColor: order.color,
        VehicleOwner: { Name: owner.name, Contacts: { Contact: [contact('Phone', owner.phone), contact('Email', owner.email)] } },
      };
    });
    return { ROData: { RO: ros } };
  },
  GetRODetails(req, host) {
    if (textOf(req, 'OrgID') !== data.orgId) throw new Fault('Unknown organisation');
    const order = data.orders[textOf(req, 'ID')];
    if (!order) return {};
    const shop = shopById(order.shop);
    return {
      RO: {
        RepairStatus: order.status, CustomMessage: order.message, ProjectedDeliveryDate: order.projectedDeliveryDate,
        ...(shop && { Shop: {
          ID: shop.id, Name: shop.name, Address1: shop.address1, Address2: shop.address2,
          City: shop.city, State: shop.state, Zip: shop.zip,
          ShopContacts: { ContactInfo: { Contacts: { Contact: [contact('Phone', shop.phone), contact('Email', shop.email)] } } },
        } }),
        Photos: {
          Photo: order.photos.map((p) => ({
            ID: p.id, URL: `http://${host}/photos/${p.file}`, RepairStatus: p.status, UploadTS: p.uploadTs, Order: String(p.order),
          })),
        },
      },
    };
  },
  GetShopInfo(req) {
    const p = searchParameters(req);
    const shop = data.shops.find((s) => digits(s.phone) === digits(p.Phone) && s.state === p.State && s.city === p.City);
    return { ShopData: shop ? { Shop: { ID: shop.id, Name: shop.name } } : {} };
  },
};

function answer(xmlText, host) {
  const body = child(child(parseXml(xmlText), 'Envelope'), 'Body');
  const request = body && body.children[0];
  if (!request || !methods[request.name]) throw new Fault('Unknown operation');
  if (request.name !== 'Authenticate') {
    if (textOf(request, 'AppToken') !== data.appToken) throw new Fault('The application token was refused');
    if (!tokens.has(textOf(request, 'AuthToken'))) throw new Fault('Not authenticated');
  }
  const result = methods[request.name](request, host);
  return envelope(`<${request.name}Response xmlns="${NS}"><${request.name}Result>${xml(result)}</${request.name}Result></${request.name}Response>`);
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (req.method === 'GET' && url.pathname.startsWith('/photos/')) {
    res.writeHead(200, { 'Content-Type': 'image/png' });
    return res.end(placeholderPng(url.pathname));
  }
  if (req.method === 'GET' && url.pathname === '/health') {
    res.writeHead(200);
    return res.end('ok');
  }
  if (req.method !== 'POST') {
    res.writeHead(404);
    return res.end();
  }
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    try {
      const reply = answer(body, req.headers.host);
      res.writeHead(200, { 'Content-Type': 'text/xml; charset=utf-8' });
      res.end(reply);
    } catch (e) {
      const fault = `<soap:Fault><faultcode>soap:Client</faultcode><faultstring>${escape(e.message)}</faultstring></soap:Fault>`;
      res.writeHead(500, { 'Content-Type': 'text/xml; charset=utf-8' });
      res.end(envelope(fault));
    }
  });
}).listen(port, '127.0.0.1', () => console.log(`repair-order stand-in ready on http://localhost:${port}/`));
