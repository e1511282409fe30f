// Stand-in for Amazon S3: s3rver on loopback with the graphics bucket of the Parse seed's
// Amazon.S3.Bucket row, holding placeholder Graphics.zip files under
// "<clip code>/<body style>/Graphics.zip" and "<body style>/Graphics.zip", as data/s3-objects.json
// lists them (each zip's Car/source.txt names its key).
// Usage: node s3.js (S3_PORT and S3_DIR from the environment).
const fs = require('fs');
const path = require('path');
const http = require('http');
const S3rver = require('s3rver');

const port = Number(process.env.S3_PORT || 4569);
const directory = process.env.S3_DIR || path.join(__dirname, 'run/s3');
const { bucket, objects } = require('./data/s3-objects.json');

function put(key) {
  const zip = fs.readFileSync(path.join(__dirname, 'data', objects[key]));
  return new Promise((resolve, reject) => {
    const req = http.request({ host: '127.0.0.1', port, method: 'PUT', path: `/${bucket}/${key}`,
      headers: { 'Content-Type': 'application/zip', 'Content-Length': zip.length } }, (res) => {
      res.resume();
      res.statusCode === 200 ? resolve() : reject(new Error(`PUT ${key}: HTTP ${res.statusCode}`));
    });
    req.on('error', reject);
    req.end(zip);
  });
}

fs.mkdirSync(directory, { recursive: true });
new S3rver({ port, address: '127.0.0.1', directory, silent: true, configureBuckets: [{ name: bucket }] })
  .run()
  .then(() => Promise.all(Object.keys(objects).map(put)))
  .then(() => console.log(`s3 stand-in ready on http://localhost:${port}/ with ${Object.keys(objects).length} objects`))
  .catch((e) => {
    console.error(e);
    process.exit(1);
  });
